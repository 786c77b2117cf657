/*
 * Each test writes manifest files into a temp folder and walks it with a FileWalker and
 * FileVisitor into an in-memory Scan. The Scan is serialized with XStream and parsed as DOM, and
 * the first item element whose path ends with the given name is checked. Most tests use scanWith,
 * which has no writer, sets the proprietary regex and licenses the infrastructure-as-code pack.
 * The npm graph tests instead go through scanModule, whose ScanWriter writes module files beside
 * the scan file.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.XStreamFactory;

import de.schlichtherle.truezip.file.TFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Scans a folder holding one small manifest of a kind and checks the item's content type and content. Names
 * matching "secret" are proprietary and must not reach the content.
 */
class ManifestContentProcessorTest
{
  /**
   * Each test, and each parameterized row, gets its own folder, so rows that reuse a file name do
   * not see each other's files.
   */
  @TempDir
  Path dir;

  /**
   * Columns are file name, file text, expected content type and a substring the content must hold.
   * "|" is the delimiter because texts contain commas, and the backtick is the quote character so
   * double quotes in JSON pass through. In the text block "\\n" yields a literal backslash and n,
   * which the test turns into a real newline. Every row also lists a "secret" dependency that must
   * not reach the content.
   */
  @ParameterizedTest(name = "{0}")
  @CsvSource(delimiter = '|', quoteCharacter = '`', textBlock = """
      alpine.txt | musl-1.2.4-r2\\nsecret-1.0-r0\\n# c | ALPINE_FILE | musl-1.2.4-r2
      bower.json | {"name":"a","dependencies":{"jquery":"~3.1.0","secret":"1"}} | BOWER_FILE | "jquery":"~3.1.0"
      Cargo.lock | [[package]]\\nname = "app"\\nversion = "0.1.0"\\n[[package]]\\nname = "serde"\\nversion = "1.0.1"\\nsource = "registry+x"\\n[[package]]\\nname = "secret"\\nversion = "1"\\nsource = "registry+x" | CARGO | pkg:cargo/serde@1.0.1
      Podfile.lock | PODS:\\n  - Alamofire (5.4.0)\\n  - Firebase/Core (6.0.0):\\n    - FirebaseCore (= 6.0.0)\\n  - secret (1.0) | COCOA_PODS | pkg:cocoapods/Firebase@6.0.0
      conanfile.txt | [requires]\\nzlib/1.2.11\\nsecret/1.0\\n[generators]\\ncmake | CONAN_FILE | pkg:conan/zlib@1.2.11
      conaninfo.txt | [requires]\\n    zlib/1.Y.Z\\n[full_requires]\\n    zlib/1.2.11:abc\\n    secret/1.0:abc | CONAN_FILE | pkg:conan/zlib@1.2.11
      conanfile.py | class A(ConanFile):\\n    requires = ("zlib/1.2.11", "secret/2.0")\\n    build_requires = "cmake/3.0"\\n    def requirements(self):\\n        self.requires("boost/1.70.0") | CONAN_FILE | pkg:conan/boost@1.70.0
      conda.txt | numpy=1.21.0=py39h_0\\nsecret=1.0=x | CONDA_FILE | numpy=1.21.0
      cran-installed.packages | Package Version\\nbase "base" "4.0.2"\\nsecret "secret" "1.0" | CRAN_PACKAGES_FILE | base "base" "4.0.2"
      debian-packages.txt | Desired=Unknown/Install\\nii  libc6:amd64  2.31-13  amd64  GNU C\\nrc  old  1.0  all  x\\nii  secret  1.0  all  x | DEBIAN_FILE | libc6:amd64  2.31-13
      debian-packages.txt | gcc 4:12.2.0-3\\nvim 2:9.0.1378-2\\nsecret 1.0 | DEBIAN_FILE | vim 2:9.0.1378-2
      drupal-components.csv | name,version\\nviews,8.x-3.13\\nsecret,1.0.0 | DRUPAL_FILE | views,8.x-3.13
      go.sum | github.com/pkg/errors v0.9.1 h1:a=\\ngithub.com/pkg/errors v0.9.1/go.mod h1:b=\\nsecret v1.0.0 h1:c= | GO_MODULE | pkg:golang/github.com/pkg/errors@v0.9.1
      Gopkg.lock | [[projects]]\\n  name = "github.com/pkg/errors"\\n  version = "v0.8.0"\\n[[projects]]\\n  name = "secret"\\n  revision = "5420a8b" | GO_MODULE | pkg:golang/github.com/pkg/errors@v0.8.0
      build.gradle | ext { v = '1.7.26' }\\nconfigurations { implementation.extendsFrom custom }\\ndependencies {\\n  implementation "org.slf4j:slf4j-api:$v"\\n  custom group: 'g', name: 'guava', version: '30.0'\\n  testImplementation 'junit:junit:4.13'\\n  implementation 'a:secret:1.0'\\n} | GRADLE_BUILD_FILE | pkg:maven/g/guava@30.0?type=jar
      package.json | {"name":"a","version":"1.0.0","dependencies":{"lodash":"^4.0.0"},"scripts":{}} | JAVASCRIPT_PACKAGE_JSON | "lodash":"^4.0.0"
      package-lock.json | {"name":"a","version":"1.0.0","lockfileVersion":1,"dependencies":{"lodash":{"version":"4.17.21"},"secret":{"version":"1.0.0"}}} | NPM_FILE_SBOM | <name>lodash</name>
      pnpm-lock.yaml | lockfileVersion: '6.0'\\ndependencies:\\n  lodash:\\n    specifier: ^4.17.0\\n    version: 4.17.21\\n  secret:\\n    specifier: ^1.0.0\\n    version: 1.0.0\\npackages:\\n  /lodash@4.17.21:\\n    dev: false\\n  /secret@1.0.0:\\n    dev: false | NPM_FILE_SBOM | <name>lodash</name>
      yarn.lock | # yarn lockfile v1\\n\\n"@babel/code-frame@^7.0.0":\\n  version "7.12.13"\\n  dependencies:\\n    js-tokens "^4.0.0"\\n\\njs-tokens@^4.0.0:\\n  version "4.0.0"\\n\\nsecret@^1.0.0:\\n  version "1.0.0" | NPM_FILE_SBOM | <name>js-tokens</name>
      yarn.lock | __metadata:\\n  version: 6\\n\\n"js-tokens@npm:^4.0.0":\\n  version: 4.0.0\\n  dependencies:\\n    loose: "npm:^1.0.0"\\n\\n"loose@npm:^1.0.0":\\n  version: 1.4.0\\n\\n"secret@npm:^1.0.0":\\n  version: 1.0.0 | NPM_FILE_SBOM | <name>loose</name>
      composer.lock | {"packages":[{"name":"monolog/monolog","version":"2.0.0"},{"name":"secret/x","version":"1"}]} | PHP_COMPOSER | monolog/monolog
      clair-scanner-output.json | {"image":"i","vulnerabilities":[{"featurename":"openssl","vulnerability":"CVE-1"},{"featurename":"secret"}]} | CLAIR_SCANNER | "featurename":"openssl"
      pom.xml | <project><dependencies><dependency><groupId>g</groupId><artifactId>a</artifactId><version>1.0</version></dependency><dependency><groupId>g</groupId><artifactId>secret</artifactId><version>1.0</version></dependency></dependencies></project> | MAVEN_POM_FILE | pkg:maven/g/a@1.0
      pom.xml | <project><properties><p>secret</p></properties><dependencies><dependency><groupId>g</groupId><artifactId>a</artifactId><version>1.0</version></dependency><dependency><groupId>g</groupId><artifactId>${p}</artifactId><version>1.0</version></dependency></dependencies></project> | MAVEN_POM_FILE | pkg:maven/g/a@1.0
      requirements.txt | --index-url https://u:p@host/simple\\nrequests==2.25.1 \\\\\\n    --hash=sha256:abc\\nsecret==1.0\\n-e git+https://x/y.git#egg=y | PYTHON_REQUIREMENTS | requests==2.25.1
      poetry.lock | [[package]]\\nname = "requests"\\nversion = "2.25.1"\\n[[package]]\\nname = "secret"\\nversion = "1.0" | POETRY_LOCK | pkg:pypi/requests@2.25.1
      Gemfile.lock | GEM\\n  remote: https://rubygems.org/\\n  specs:\\n    rails (6.1.0)\\n      actionpack (= 6.1.0)\\n    secret (1.0)\\n\\nPLATFORMS\\n  ruby | RUBY_GEMS | pkg:gem/rails@6.1.0
      yum-packages.txt | Installed Packages\\nbash.x86_64   4.2.46-34.el7   @base\\nsecret.noarch 1.0-1 @base\\nopenssl-libs-1.0.2k-19.el7.x86_64 | YUM_PACKAGE_FILE | openssl-libs-1.0.2k-19.el7.x86_64
      packages.config | <packages><package id="Newtonsoft.Json" version="12.0.3" targetFramework="net45"/><package id="secret" version="1"/></packages> | NUGET_PACKAGES_CONFIG_FILE | pkg:nuget/Newtonsoft.Json@12.0.3
      Package.resolved | {"version":2,"pins":[{"location":"https://github.com/a/b.git","state":{"version":"1.0.0"}},{"location":"https://h/secret","state":{"version":"1"}}]} | SWIFT_PACKAGE_FILE | <name>github.com/a/b</name>
      Package.resolved | {"originHash":"0a","pins":[{"location":"https://github.com/a/b.git","state":{"version":"1.0.0"}}],"version":3} | SWIFT_PACKAGE_FILE | <name>github.com/a/b</name>
      app.csproj | <Project Sdk="x"><PropertyGroup><TargetFramework>net6.0</TargetFramework></PropertyGroup><ItemGroup><PackageReference Include="Serilog" Version="2.10.0"/><PackageReference Include="secret" Version="1"/></ItemGroup></Project> | NUGET_CSPROJ_FILE | pkg:nuget/Serilog@2.10.0
      app-bom.json | {"bomFormat":"CycloneDX","specVersion":"1.4","version":1,"components":[{"type":"library","name":"x","version":"1"}]} | SBOM | "specVersion":"1.4"
      bom.xml | <bom xmlns="http://cyclonedx.org/schema/bom/1.3" version="1"/> | SBOM | cyclonedx.org
      app-spdx.json | {"spdxVersion":"SPDX-2.3","dataLicense":"CC0-1.0","SPDXID":"SPDXRef-DOCUMENT","name":"d","documentNamespace":"https://e/d","creationInfo":{"created":"2024-01-01T00:00:00Z","creators":["Tool: t"]},"packages":[{"SPDXID":"SPDXRef-p","name":"p","downloadLocation":"NOASSERTION"}],"relationships":[{"spdxElementId":"SPDXRef-DOCUMENT","relationshipType":"DESCRIBES","relatedSpdxElement":"SPDXRef-p"}]} | SPDX | SPDX-2.3
      model.safetensors.index.json | {"weight_map":{"a":"model-00001.safetensors"}} | AI_INDEX_FILE | weight_map
      main.tfplan | {"format_version":"1.0"} | TERRAFORM_PLAN_JSON | format_version
      """)
  void scanGivesManifestItsContent(final String name, final String text, final String type, final String expected)
      throws Exception
  {
    // Replaces each two-character backslash-n from the table with a real line break before the
    // file is written.
    Files.writeString(dir.resolve(name), text.replace("\\n", "\n"));
    Element item = scan(dir.toFile(), name);
    assertEquals(type, item.getAttribute("contentType"));
    String content = item.getElementsByTagName("content").item(0).getTextContent();
    assertTrue(content.contains(expected), content);
    // "secret" matches the proprietaryRegexes setting from scanWith, so that dependency must not
    // appear anywhere in the content.
    assertFalse(content.contains("secret"), content);
  }

  @Test
  void containerReferenceIsCompleted() throws Exception {
    // The root is a TFile naming a container image rather than a path on disk. The empty name
    // matches the first item, because endsWith("") is true for any path.
    Element item = scan(new TFile("container:alpine:3.18"), "");
    assertEquals("CONTAINER_URI", item.getAttribute("contentType"));
    // The short reference "alpine:3.18" is completed with the default registry and "library"
    // namespace.
    assertEquals("docker.io/library/alpine:3.18", item.getElementsByTagName("content").item(0).getTextContent());
  }

  @Test
  void malformedManifestIsLoggedAndScanGoesOn() throws Exception {
    // A truncated Cargo.lock sits beside ok/poetry.lock in the same walked folder.
    Files.writeString(dir.resolve("Cargo.lock"), "[[package]\nname = ");
    Files.createDirectory(dir.resolve("ok"));
    Files.writeString(dir.resolve("ok/poetry.lock"), "[[package]]\nname = \"six\"\nversion = \"1.16.0\"\n");
    Element broken = scan(dir.toFile(), "Cargo.lock");
    // The broken file's item is marked with hasError and gets no content element, yet the second
    // walk of the same folder still gives poetry.lock its content, so one failure does not end the
    // scan.
    assertEquals("true", broken.getAttribute("hasError"));
    assertEquals(0, broken.getElementsByTagName("content").getLength());
    assertNotNull(scan(dir.toFile(), "poetry.lock").getElementsByTagName("content").item(0));
  }

  @Test
  void unlicensedTerraformPlanGetsNoContent() throws Exception {
    Files.writeString(dir.resolve("main.tfplan"), "{}");
    // Passing null licensed features instead of the infrastructure-as-code pack leaves the plan
    // without content, while the main.tfplan table row, scanned with the pack, gets content.
    Element item = scanWith(dir.toFile(), "main.tfplan", null);
    assertNull(item.getElementsByTagName("content").item(0));
  }

  @Test
  void npmLockWithPackageJsonWritesModuleGraph(@TempDir final Path out) throws Exception {
    Files.writeString(dir.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"ms\":\"^2\"}}");
    Files.writeString(dir.resolve("package-lock.json"), "{\"name\":\"app\",\"lockfileVersion\":3,\"packages\":{"
        + "\"node_modules/ms\":{\"version\":\"2.1.3\"},\"node_modules/dv\":{\"version\":\"1.0.0\",\"dev\":true}}}");
    String module = scanModule(out);
    assertTrue(module.contains("id=\"pkg:npm/app@1.0.0\""), module);
    assertTrue(module.contains("id=\"pkg:npm/ms@2.1.3\" direct=\"true\""), module);
    assertFalse(module.contains("pkg:npm/dv@"), module);
  }

  @Test
  void npmLockCycleKeepsTheRestOfTheTree(@TempDir final Path out) throws Exception {
    // a needs b and c, both of which need a again, and c also needs d. The cycles through a must
    // not stop the walk before d is reached.
    Files.writeString(dir.resolve("package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1\"}}");
    Files.writeString(dir.resolve("package-lock.json"), "{\"name\":\"app\",\"lockfileVersion\":3,\"packages\":{"
        + "\"node_modules/a\":{\"version\":\"1.0.0\",\"dependencies\":{\"b\":\"1\",\"c\":\"1\"}},"
        + "\"node_modules/b\":{\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1\"}},"
        + "\"node_modules/c\":{\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"1\",\"d\":\"1\"}},"
        + "\"node_modules/d\":{\"version\":\"1.0.0\"}}}");
    String module = scanModule(out);
    assertTrue(module.contains("id=\"pkg:npm/d@1.0.0\""), module);
  }

  /**
   * Walks the folder with a scan writer into out/scan.xml and returns the first module file written beside it.
   */
  private String scanModule(final Path out) throws Exception {
    // Unlike scanWith, this uses default properties and a real ScanWriter, so module files are
    // written into "scan.xml-modules" beside the scan file.
    File scanFile = out.resolve("scan.xml").toFile();
    Scan scan = new Scan(new ScanConfiguration(new Properties()));
    try (ScanWriter writer = new ScanWriter(scanFile, scan)) {
      new FileWalker().walk(new TFile(dir.toFile()), new FileVisitor(new ScanSession(scan, writer, null, null), scan,
          "", null, new Stats(), new Digester(), new Anonymizer(), LoggerFactory.getLogger(getClass())));
    }
    // Reads the first module file, so the assertions depend on the graph being written as
    // module-1.xml.
    return Files.readString(out.resolve("scan.xml-modules/module-1.xml"));
  }

  /**
   * Scans with the infrastructure-as-code pack licensed, which the main.tfplan row needs for
   * content.
   */
  private Element scan(final File root, final String name) throws Exception {
    return scanWith(root, name, Set.of("infrastructure-as-code-pack"));
  }

  /**
   * Walks the root as the scanner does and returns the scan XML element of the item whose path ends with the name.
   */
  private Element scanWith(final File root, final String name, final Set<String> licensedFeatures) throws Exception {
    Properties properties = new Properties();
    // Proprietary names are matched by the regex "secret", which each table row uses for the
    // dependency that must be hidden.
    properties.setProperty("proprietaryRegexes", "secret");
    properties.setProperty("bowerScanningEnabled", "true");
    Scan scan = new Scan(new ScanConfiguration(properties));
    // No writer is given, so the scan stays in memory and is read back only by the XStream
    // serialization below.
    ScanSession session = new ScanSession(scan, null, null, licensedFeatures);
    FileVisitor visitor = new FileVisitor(session, scan, "", null, new Stats(), new Digester(), new Anonymizer(),
        LoggerFactory.getLogger(ManifestContentProcessorTest.class));
    // A TFile root, such as the container reference, is used as is; a plain File is wrapped.
    new FileWalker().walk(root instanceof TFile ? root : new TFile(root), visitor);
    // Serializing and reparsing checks the same contentType, hasError and content nodes a written
    // scan would carry.
    String xml = XStreamFactory.newInstance().toXML(scan);
    NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("item");
    // Returns the first match in document order, so a name that is a suffix of several paths picks
    // the earliest.
    for (int i = 0; i < items.getLength(); i++) {
      Element item = (Element) items.item(i);
      if (item.getAttribute("path").endsWith(name)) {
        return item;
      }
    }
    // The whole XML goes into the failure message so the paths actually present can be seen.
    throw new AssertionError("no item " + name + " in " + xml);
  }
}
