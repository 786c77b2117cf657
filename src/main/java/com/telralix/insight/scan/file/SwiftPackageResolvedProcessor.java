/*
 * Reads a Swift Package.resolved JSON file through TrueZIP and turns its pinned packages into an
 * SBOM XML string of library components with "swift" package URLs. A registered Gson deserializer
 * picks the layout from the top-level "version" field. The pins then pass validation and the
 * FileVisitor's resource-name filter before they become components. Any failure while reading or
 * building is rethrown as a RuntimeException, while an unrecognized version gives null instead of
 * an SBOM.
 */
package com.telralix.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;

public class SwiftPackageResolvedProcessor {
    private final Logger log;
    /**
     * The custom adapter handles only the top-level parse; the deserializer parses its inner
     * content with a plain Gson, so it does not call itself again.
     */
    private final Gson gson =
        new GsonBuilder().registerTypeAdapter(SwiftResolvedPackages.class, new SwiftResolvedPackagesDeserializer())
            .create();
    private final FileVisitor fileVisitor;

    public SwiftPackageResolvedProcessor(final FileVisitor fileVisitor) {
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process(final TFile file) {
        log.debug("Processing swift package.resolved file: {}", file.getAbsolutePath());
        try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
            SwiftResolvedPackages result = gson.fromJson(reader, SwiftResolvedPackages.class);
            // Null comes from fromJson on empty input or from the deserializer on an unknown
            // version, and in both cases no SBOM is built.
            if (result == null) {
                return null;
            }
            // The LinkedHashSet keeps pin order, so the list and the SBOM list components in file
            // order.
            List<Component> componentList = new ArrayList<>(createBomComponents(result.swiftPackages));
            return SbomUtils.createSbomXmlString(componentList);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Duplicate components, as judged by Component.equals, are added only once; a null or empty
     * list gives an empty set.
     */
    private Set<Component> createBomComponents(final List<SwiftPackage> swiftPackages) {
        Set<Component> components = new LinkedHashSet<>();
        if (swiftPackages != null && !swiftPackages.isEmpty()) {
            for (SwiftPackage swiftPackage : swiftPackages) {
                // Pins with no state, a blank version or a blank URL are skipped, as are URLs the
                // FileVisitor does not include.
                if (isValidPackage(swiftPackage) && isNotSensitiveContent(swiftPackage.repositoryURL)) {
                    Component component = createBasicComponent(swiftPackage.repositoryURL, swiftPackage.state.version);

                    if (component != null) {
                        components.add(component);
                    }
                }
            }
        }
        return components;
    }

    private Component createBasicComponent(final String url, final String version) {
        // strip the scheme, any ".git" suffix and any user part before '@' from the repository URL
        Component component =
            SbomUtils.createLibraryComponent(url.replaceAll("^(.+?)://|(\\.git)|(.+?(?=@))|@", ""), version);
        try {
            PackageURLBuilder packageURLBuilder =
                PackageURLBuilder.aPackageURL().withType("swift").withName(component.getName())
                    .withVersion(component.getVersion());
            // A MalformedPackageURLException drops only this pin, with a debug log, because null
            // is filtered out by the caller.
            component.setPurl(packageURLBuilder.build().canonicalize());
            return component;
        }
        catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the package.resolved file", e);
            return null;
        }
    }

    private boolean isValidPackage(final SwiftPackage swiftPackage) {
        return swiftPackage != null && swiftPackage.state != null
            && !StringUtils.isAnyBlank(swiftPackage.state.version, swiftPackage.repositoryURL);
    }

    private boolean isNotSensitiveContent(final String url) {
        return fileVisitor.includeResourceName(url);
    }

    /**
     * NumberUtils.toInt maps a missing or non-numeric "version" to -1, which falls to the default
     * branch. Version 1 nests the pins under "object", while versions 2 and 3 hold them at the top
     * level. A version 1 file without "object" leaves the switch and returns null.
     */
    public class SwiftResolvedPackagesDeserializer
        implements JsonDeserializer<SwiftResolvedPackages>
    {
        @Override
        public SwiftResolvedPackages deserialize(final JsonElement jsonElement, final Type type,
                                                 final JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException
        {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String versionString = null;
            if (jsonObject.has("version")) {
                versionString = jsonObject.get("version").getAsString();
            }
            int version = NumberUtils.toInt(versionString, -1);
            switch (version) {
                case 1 -> {
                    if (jsonObject.has("object")) {
                        return new Gson().fromJson(jsonObject.get("object"), SwiftResolvedPackages.class);
                    }
                }
                case 2, 3 -> {
                    return new Gson().fromJson(jsonElement, SwiftResolvedPackages.class);
                }
                default -> log.debug("Unrecognized version in the package.resolved file: {}", versionString);
            }

            return null;
        }
    }

    public static final class SwiftResolvedPackages {
        @SerializedName("pins")
        public List<SwiftPackage> swiftPackages;
    }

    public static final class SwiftPackage {
        /**
         * Either JSON key fills this field, so pins from every supported layout are read the same
         * way.
         */
        @SerializedName(value = "repositoryURL", alternate = "location")
        public String repositoryURL;
        @SerializedName("state")
        public SwiftPackageState state;
    }

    public static final class SwiftPackageState {
        @SerializedName("version")
        public String version;
    }
}
