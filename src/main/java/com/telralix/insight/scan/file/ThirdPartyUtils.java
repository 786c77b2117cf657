package com.telralix.insight.scan.file;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.cyclonedx.Format;
import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.parsers.JsonParser;
import org.cyclonedx.parsers.Parser;
import org.cyclonedx.parsers.XmlParser;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.library.InvalidSPDXAnalysisException;
import org.spdx.library.model.SpdxDocument;
import org.spdx.storage.simple.InMemSpdxStore;

/**
 * Checks third-party SBOM files (CycloneDX, SPDX) before their text is taken as item content.
 */
public final class ThirdPartyUtils {

  private static final String CYCLONEDX_NAMESPACE_PREFIX = "http://cyclonedx.org/schema/bom/";

  /**
   * Leading white space longer than this makes the sniffing give up.
   */
  private static final int MARK_LIMIT = 1 << 16;

  static {
    // The SPDX library would otherwise fetch the licence list from spdx.org; the copy it ships is used instead.
    if (System.getProperty("SPDXParser.OnlyUseLocalLicenses") == null) {
      // Set only when unset, so a value given at start-up is kept.
      System.setProperty("SPDXParser.OnlyUseLocalLicenses", "true");
    }
  }

  private ThirdPartyUtils() {
  }

  /**
   * True when the file is a CycloneDX document: a JSON object with {@code "bomFormat": "CycloneDX"} or XML whose
   * root element is in a CycloneDX namespace. Unreadable or other files give false.
   */
  public static boolean isSbomContent(final TFile file) {
    try (InputStream in = new TFileInputStream(file)) {
      return readCycloneDxSpecVersion(in) != null;
    }
    catch (Exception e) {
      // Any failure, a parse error included, counts as not being CycloneDX.
      return false;
    }
  }

  public static void parseAndValidateCycloneDx(final String content, final SbomFormat sbomFormat)
      throws IOException, ParseException, UnsupportedSbomException
  {
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    // Checked first, so non-CycloneDX content or an unknown version gives UnsupportedSbomException
    // instead of schema errors.
    Version version = supportedVersion(bytes, sbomFormat);
    Parser parser = parser(sbomFormat);
    List<ParseException> errors = parser.validate(bytes, version);
    if (!errors.isEmpty()) {
      // Only the first validation error is raised; the rest are dropped.
      throw errors.get(0);
    }
    parser.parse(bytes);
  }

  public static void parseCycloneDxWithNoValidation(final String content, final SbomFormat sbomFormat)
      throws IOException, ParseException, UnsupportedSbomException
  {
    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    // The result is unused, but the call still refuses non-CycloneDX content and unsupported
    // versions.
    supportedVersion(bytes, sbomFormat);
    parser(sbomFormat).parse(bytes);
  }

  /**
   * Reads an SPDX 2.x document (JSON or XML) and verifies it; verification findings are raised as
   * {@link InvalidSPDXAnalysisException}.
   */
  public static void parseAndValidateSpdx(final String content, final SbomFormat sbomFormat)
      throws InvalidSPDXAnalysisException, IOException, UnsupportedSbomException
  {
    if (sbomFormat == SbomFormat.JSON) {
      JsonElement json = com.google.gson.JsonParser.parseString(content);
      String specVersion = json.isJsonObject() && json.getAsJsonObject().has("spdxVersion")
          ? json.getAsJsonObject().get("spdxVersion").getAsString() : null;
      if (specVersion == null || !specVersion.startsWith("SPDX-2.")) {
        throw new UnsupportedSbomException("Unsupported SPDX version " + specVersion);
      }
    }
    MultiFormatStore store = new MultiFormatStore(new InMemSpdxStore(),
        sbomFormat == SbomFormat.XML ? MultiFormatStore.Format.XML : MultiFormatStore.Format.JSON);
    String documentUri = store.deSerialize(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), false);
    SpdxDocument document = new SpdxDocument(store, documentUri, null, false);
    // For XML this is the only version check, made after deserialising.
    String specVersion = document.getSpecVersion();
    if (specVersion == null || !specVersion.startsWith("SPDX-2.")) {
      throw new UnsupportedSbomException("Unsupported SPDX version " + specVersion);
    }
    List<String> findings = document.verify();
    if (!findings.isEmpty()) {
      // All findings go into one message, joined as "a; b".
      throw new InvalidSPDXAnalysisException("Invalid SPDX document: " + String.join("; ", findings));
    }
  }

  private static Parser parser(final SbomFormat sbomFormat) {
    return sbomFormat == SbomFormat.XML ? new XmlParser() : new JsonParser();
  }

  /**
   * The CycloneDX version the document declares, if this library supports it in the given format.
   */
  private static Version supportedVersion(final byte[] bytes, final SbomFormat sbomFormat)
      throws IOException, UnsupportedSbomException
  {
    String specVersion = readCycloneDxSpecVersion(new ByteArrayInputStream(bytes));
    if (specVersion == null) {
      throw new UnsupportedSbomException("Not a CycloneDX document");
    }
    Format format = sbomFormat == SbomFormat.XML ? Format.XML : Format.JSON;
    // The version string must match and the library must define that version for the format;
    // CycloneDX JSON exists only from 1.2, so a JSON document claiming 1.1 is refused.
    return Arrays.stream(Version.values())
        .filter(v -> v.getVersionString().equals(specVersion) && v.getFormats().contains(format))
        .findFirst()
        .orElseThrow(() -> new UnsupportedSbomException("Unsupported CycloneDX version " + specVersion
            + " for " + sbomFormat));
  }

  /**
   * The spec version of a CycloneDX document (JSON {@code specVersion}, or the version ending the XML namespace),
   * or null when the stream holds no CycloneDX document.
   */
  private static String readCycloneDxSpecVersion(final InputStream in) throws IOException {
    // Mark and reset need a stream that supports them; the buffered wrapper keeps the bytes read
    // past the mark.
    InputStream stream = in.markSupported() ? in : new BufferedInputStream(in);
    // Reading past MARK_LIMIT bytes of leading white space may invalidate the mark, and reset then
    // throws IOException.
    stream.mark(MARK_LIMIT);
    int first;
    do {
      first = stream.read();
    } while (first != -1 && (Character.isWhitespace(first) || first == 0xEF || first == 0xBB || first == 0xBF));
    // The parsers must read from the first byte, not from the first significant one.
    stream.reset();
    if (first == '{') {
      // Closing the reader closes the underlying stream as well.
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        // The whole document is parsed, not just its head.
        JsonElement json = com.google.gson.JsonParser.parseReader(reader);
        if (!json.isJsonObject()) {
          return null;
        }
        JsonObject object = json.getAsJsonObject();
        // A bomFormat that is not a plain string throws, and the catch below turns that into null.
        if (!object.has("bomFormat") || !"CycloneDX".equals(object.get("bomFormat").getAsString())) {
          return null;
        }
        // A CycloneDX object without specVersion also counts as not CycloneDX.
        return object.has("specVersion") ? object.get("specVersion").getAsString() : null;
      }
      catch (RuntimeException e) {
        return null;
      }
    }
    if (first == '<') {
      try {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTD support off, so no DTD or external entity is read while sniffing.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = factory.createXMLStreamReader(stream);
        // Stops at the root element; a document without one leaves the reader on its last event,
        // and the namespace is null.
        while (reader.hasNext() && reader.next() != XMLStreamReader.START_ELEMENT) {
          // skip the prolog
        }
        String namespace = reader.isStartElement() ? reader.getNamespaceURI() : null;
        reader.close();
        if (namespace != null && namespace.startsWith(CYCLONEDX_NAMESPACE_PREFIX)) {
          return namespace.substring(CYCLONEDX_NAMESPACE_PREFIX.length());
        }
      }
      catch (XMLStreamException e) {
        return null;
      }
    }
    // Any other first byte, an empty stream (-1) included, means not CycloneDX.
    return null;
  }
}
