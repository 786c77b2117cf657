package com.telralix.insight.scan.file;

import com.telralix.data.commons.ai.utils.AiModelUtils;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.SupportedManifest;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyclonedx.exception.ParseException;
import org.slf4j.Logger;
import org.spdx.library.InvalidSPDXAnalysisException;

/**
 * Parses the content of source manifests to retrieve package names and versions.
 */
public class ManifestContentProcessor {

    /**
     * Lock files found under a directory with this name or the next one, at any depth, are not
     * processed.
     */
    private static final String NODE_MODULES_FILENAME = "node_modules";
    private static final String BOWER_COMPONENTS_FILENAME = "bower_components";
    private final Logger log;
    private final Config config;
    /**
     * Passed, together with the digester, to each FileScanner that scanModules creates.
     */
    public final Anonymizer anonymizer;
    public final Digester digester;

    /**
     * Creates a new instance with the specified configuration.
     */
    public ManifestContentProcessor(final Config config, final Anonymizer anonymizer, final Digester digester,
        final Logger log) {
        this.config = config;
        this.anonymizer = anonymizer;
        this.digester = digester;
        this.log = log;
    }

    /**
     * Sets the content appropriate for the type of file represented by the specified {@link TFile} on the given {@link
     * ScanItem}.
     *
     * @param item        {@link ScanItem} to have its content set
     * @param file        {@link TFile} representing the file from which the content is to be set
     * @param fileVisitor {@link FileVisitor} that has traversed the file
     */
    protected void setScanItemContent(final ScanItem item, final TFile file, final FileVisitor fileVisitor) {
        // A null result means the file name is not one of the known manifest names, so detection
        // falls back to the name and content tests below.
        final SupportedManifest supportedManifest = SupportedManifest.fromFilename(file.getName());
        if (null == supportedManifest) {
            if (isSbomFile(file) && ThirdPartyUtils.isSbomContent(file)) {
                parseAndValidateCycloneDx(item, file, fileVisitor);
            } else if (isSpdxFile(file)) {
                parseAndValidateSpdx(item, file, fileVisitor);
            } else if (isTerraformPlanFile(file)) {
                // Without this licensed feature a plan file gets no content and no hash, and the
                // scan is not flagged.
                final Set<String> licensedFeatures = fileVisitor.getScanSession().getLicensedFeatures();
                if (licensedFeatures != null && licensedFeatures.contains("infrastructure-as-code-pack")) {
                    String content = new FileScannerResultProcessor(fileVisitor.log)
                        .process(file);
                    setItemContent(item, content, ItemContentType.TERRAFORM_PLAN_JSON);
                    // The hash is taken over the processed content string rather than the raw
                    // file, so it changes whenever processing output changes.
                    item.setSha1(DigestUtils.sha1Hex(content));
                    fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                }
            } else if (isNeuVectorContainerFile(file)) {
                log.debug("Container file {} is being processed.", file.getPath());
                // A null result leaves the item untouched and the scan unflagged.
                String content = fileVisitor.processContainerFile(file);
                if (content != null) {
                    log.debug("Content received for processed container file: {}.", file.getPath());
                    setItemContent(item, content, ItemContentType.CONTAINER_URI);
                    String sha1 = DigestUtils.sha1Hex(content);
                    item.setSha1(sha1);
                    fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                } else {
                    log.debug("Container file processing returned no content.");
                }
            } else if (isAiIndexFileWithContent(file)) {
                parseAndValidateAiIndexFile(item, file, fileVisitor);
            }
            // Sits outside the else-if chain, so it runs whatever the chain did, and a non-blank
            // result replaces any content set above.
            if (isCsProjFile(file)) {
                final String content = new NugetCsProjFileProcessor(fileVisitor).process(file);
                setItemContent(item, content, ItemContentType.NUGET_CSPROJ_FILE);
            }
            // Returns here so that unrecognised files never reach the switch, which needs a
            // non-null manifest.
            return;
        }

        // Stays empty when a case skips processing, such as Bower with scanning disabled, or a
        // constant with no case below; setItemContent then only logs.
        String content = "";
        ItemContentType itemContentType = supportedManifest.getItemContentType();
        // Only the npm, pnpm and Yarn cases set this, and scanModules ignores null.
        ModuleScanRequest moduleScanRequest = null;
        switch (supportedManifest) {
            case ALPINE_MANIFEST:
                // For Alpine linux apk metadata
                content = new AlpineProcessor(fileVisitor).process(file);
                break;
            case BOM_XML_MANIFEST:
                content = new FileScannerResultProcessor(fileVisitor.log).process(file);

                fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                break;
            case BOWER_MANIFEST:
                if (config.bowerScanningEnabled) {
                    content = new BowerProcessor(fileVisitor).process(file);
                }
                break;
            case CARGO_MANIFEST:
                // For Rust
                content = new CargoProcessor(fileVisitor).process(file);
                break;
            case CLAIRE_SCANNER_OUTPUT_MANIFEST:
                content = new ClairScannerResultProcessor(fileVisitor).process(file);
                fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
                break;
            case COCOA_PODS_MANIFEST:
                // For CocoaPods
                content = new CocoaPodsProcessor(fileVisitor).process(file);
                break;
            case CONAN_FILE_TXT_MANIFEST:
            case CONAN_INFO_TXT_MANIFEST:
                // For C++
                content = new ConanFileProcessor(fileVisitor, new ConanFileTxtReader()).process(file);
                break;
            case CONAN_PY_MANIFEST:
                // For C++
                content = new ConanFileProcessor(fileVisitor, new ConanFilePyReader()).process(file);
                break;
            case CONDA_MANIFEST:
                // For Conda Python package manager
                final Pair<Boolean, String> condaResult = new CondaProcessor(fileVisitor).process(file);
                // A true flag from the Conda processor selects the explicit-file content type;
                // otherwise the manifest's usual type stays.
                itemContentType = condaResult.getLeft()
                    ? ItemContentType.CONDA_EXPLICIT_FILE
                    : SupportedManifest.CONDA_MANIFEST.getItemContentType();
                content = condaResult.getRight();
                break;
            case CRAN_PACKAGES_MANIFEST:
                // For Comprehensive R Archive Network
                content = new CranPackageProcessor(fileVisitor).process(file);
                break;
            case DEBIAN_MANIFEST:
                // For Debian
                content = new DebianProcessor(fileVisitor).process(file);
                break;
            case DRUPAL_MANIFEST:
                // For Drupal
                content = new DrupalProcessor(fileVisitor).process(file);
                break;
            case GO_LIST_MANIFEST:
            case GO_MODULE_MANIFEST:
                // For GoLang
                content = new GoModuleProcessor(fileVisitor, new GoModuleFileReader()).process(file);
                break;
            case GO_LOCK_MANIFEST:
                // For GoLang
                content = new GoModuleProcessor(fileVisitor, new GoLockFileReader()).process(file);
                break;
            case JAVASCRIPT_PACKAGE_JSON_MANIFEST:
                // For Javascript
                content = new JavascriptPackageJsonProcessor().process(file);
                break;
            case NPM_PACKAGE_LOCK_MANIFEST:
            case NPM_SHRINKWRAP_MANIFEST:
                // For Javascript
                if (notADuplicateManifest(file) && notInModulesDir(NODE_MODULES_FILENAME, file)
                    && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
                    final ManifestProcessResult manifestResult =
                        new NpmPackageLockProcessor(fileVisitor, new NpmManifestFileReader() {}).process(file);
                    content = manifestResult.content;
                    moduleScanRequest = manifestResult.moduleScanRequest;
                }
                break;
            case PHP_COMPOSER_MANIFEST:
                // For PHP
                content = new PhpComposerProcessor(fileVisitor).process(file);
                break;
            case PNPM_LOCK_MANIFEST:
                // For Javascript
                if (notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
                    final ManifestProcessResult manifestResult =
                        new NpmPackageLockProcessor(fileVisitor, new PnpmLockFileReader()).process(file);
                    content = manifestResult.content;
                    moduleScanRequest = manifestResult.moduleScanRequest;
                }
                break;
            case MAVEN_POM_MANIFEST:
                // For Java
                content = new MavenPomProcessor(fileVisitor).process(file);
                break;
            case GRADLE_BUILD_MANIFEST:
                // For Java
                content = new GradleBuildProcessor(fileVisitor).process(file);
                break;
            case PYTHON_REQUIREMENTS_MANIFEST:
                // For Python
                content = new PythonRequirementsProcessor(fileVisitor).process(file);
                break;
            case RUBY_GEMS_MANIFEST:
                // For Ruby
                content = new RubyGemsProcessor(fileVisitor).process(file);
                break;
            case YARN_LOCK_MANIFEST:
                // For Javascript
                if (notInModulesDir(NODE_MODULES_FILENAME, file) && notInModulesDir(BOWER_COMPONENTS_FILENAME, file)) {
                    final ManifestProcessResult manifestResult =
                        new NpmPackageLockProcessor(fileVisitor, YarnReaderFactory.getInstance(file)).process(file);
                    content = manifestResult.content;
                    moduleScanRequest = manifestResult.moduleScanRequest;
                }
                break;
            case YUM_PACKAGES_MANIFEST:
                // For Yum
                content = new YumPackageProcessor(fileVisitor).process(file);
                break;
            case NUGET_PACKAGES_CONFIG_MANIFEST:
                // For .NET
                content = new NugetPackagesConfigProcessor(fileVisitor).process(file);
                break;
            case SWIFT_PACKAGE_MANIFEST:
                // For iOS
                content = new SwiftPackageResolvedProcessor(fileVisitor).process(file);
                break;
            case POETRY_LOCK_MANIFEST:
                content = new PoetryLockProcessor(fileVisitor).process(file);
        }
        // Content is stored before modules are scanned, and that module scan runs even when the
        // content turned out blank.
        setItemContent(item, content, itemContentType);
        scanModules(moduleScanRequest);
    }

    private void parseAndValidateSpdx(final ScanItem item, final TFile file, final FileVisitor fileVisitor) {
        final String content = new FileScannerResultProcessor(fileVisitor.log)
            .process(file);
        final String extension = FilenameUtils.getExtension(file.getPath());
        final SbomFormat sbomFormat = SbomFormat.valueOf(extension.toUpperCase(Locale.ROOT));
        try {
            ThirdPartyUtils.parseAndValidateSpdx(content, sbomFormat);
            setItemContent(item, content, ItemContentType.SPDX);
            fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        } catch (InvalidSPDXAnalysisException | IOException e) {
            throw new InvalidSbomException(e.getMessage());
        } catch (UnsupportedSbomException e) {
            log.warn("{}; file ignored for evaluation", e.getMessage());
        }
    }

    /**
     * Stores the content and its SHA-1 without parsing it, and unlike the other third-party paths
     * it does not flag the scan.
     */
    private void parseAndValidateAiIndexFile(final ScanItem item, final TFile file, final FileVisitor fileVisitor) {
        final String content = new FileScannerResultProcessor(fileVisitor.log)
                .process(file);
        setItemContent(item, content, ItemContentType.AI_INDEX_FILE);
        item.setSha1(DigestUtils.sha1Hex(content));
    }

    private void parseAndValidateCycloneDx(final ScanItem item, final TFile file, final FileVisitor fileVisitor) {
        final String content = new FileScannerResultProcessor(fileVisitor.log)
            .process(file);
        final String extension = FilenameUtils.getExtension(file.getPath());
        final SbomFormat sbomFormat = SbomFormat.valueOf(extension.toUpperCase(Locale.ROOT));
        try {
            if (fileVisitor.getScanSession().getLicensedFeatures() != null &&
                    fileVisitor.getScanSession().getLicensedFeatures().contains("skip-sbom-import-validation")) {
                log.info("SBOM validation was skipped due to system property skipSbomImportValidation being enabled.");
                ThirdPartyUtils.parseCycloneDxWithNoValidation(content, sbomFormat);
            } else {
                ThirdPartyUtils.parseAndValidateCycloneDx(content, sbomFormat);
            }
            setItemContent(item, content, ItemContentType.SBOM);
            fileVisitor.getScanSession().getScan().setHasThirdPartyScanContent(true);
        } catch (IOException | ParseException e) {
            throw new InvalidSbomException(e.getMessage());
        } catch (UnsupportedSbomException e) {
            log.warn("{}; file ignored for evaluation", e.getMessage());
        }
    }

    /**
     * Checks the file itself and then every ancestor by exact, case-sensitive name. For example,
     * /app/node_modules/x/yarn.lock returns false at node_modules, while /app/yarn.lock walks to
     * the root and returns true.
     */
    private boolean notInModulesDir(final String modulesDir, TFile traversalFile) {
        // Determines whether the incoming (project/workspace) package lock file resides outside of the specified modules directory.
        // Traverse up the file structure, trying to find a parent (or grandparent, etc...) named modulesDir (ex. "node_modules")
        while (traversalFile != null) {
            if (modulesDir.equals(traversalFile.getName())) {
                return false;
            }
            traversalFile = traversalFile.getParentFile();
        }
        return true;
    }

    /**
     * Returns false only when the file is package-lock.json and npm-shrinkwrap.json exists in its
     * parent directory. A shrinkwrap file itself, or a file with no parent, always passes.
     */
    private boolean notADuplicateManifest(final TFile incomingFile) {
        // Skip processing the package-lock if a shrinkwrap is present in the same directory.
        final boolean isPackageLock = SupportedManifest.NPM_PACKAGE_LOCK_MANIFEST.getFilename()
            .equals(incomingFile.getName());
        final boolean npmShrinkwrapExists = incomingFile.getParent() != null
            && Files.exists(Paths.get(incomingFile.getParent(), SupportedManifest.NPM_SHRINKWRAP_MANIFEST.getFilename()));
        return !npmShrinkwrapExists || !isPackageLock;
    }

    /**
     * Builds a new FileScanner for each request, sharing this instance's digester and anonymizer.
     */
    private void scanModules(final ModuleScanRequest moduleScanRequest) {
        if (moduleScanRequest != null) {
            final FileScanner fileScanner = new FileScanner(digester, anonymizer);
            fileScanner.scan(moduleScanRequest);
        }
    }

    /**
     * Null, empty or whitespace-only content leaves both the item's type and its content
     * unchanged, so earlier values survive.
     */
    private void setItemContent(final ScanItem item, final String content, final ItemContentType itemContentType) {
        if (content == null || content.trim().isEmpty()) {
            log.debug("No content for {} file.", itemContentType.name());
        } else {
            item.setContentType(itemContentType);
            item.setContent(content);
        }
    }

    private boolean isCsProjFile(final TFile file) {
        return file.getName().endsWith(".csproj");
    }

    private boolean isSbomFile(final TFile file) {
        // Matches bom.xml or bom.json with any letter case, optionally after a prefix ending in a
        // hyphen. That prefix needs at least two characters before the hyphen and must start with
        // a letter or digit. For example, ab-bom.json matches but x-bom.json does not.
        return file.getName().matches("^(?i)(?:[a-zA-Z0-9][a-zA-Z0-9_.-]+-)?bom\\.(?:xml|json)$");
    }

    private boolean isSpdxFile(final TFile file) {
        return file.getName().endsWith("spdx.xml") || file.getName().endsWith("spdx.json");
    }

    private boolean isTerraformPlanFile(final TFile file) {
        return file.getName().endsWith(".tfplan");
    }

    private boolean isNeuVectorContainerFile(final TFile file) {
        // Matches on the path prefix, not the name, so it picks up items whose path begins with
        // the container: scheme.
        return file.getPath().startsWith("container:");
    }

    private boolean isAiIndexFileWithContent(final TFile file) {
        return AiModelUtils.requiresFileContents(file.getName());
    }
}
