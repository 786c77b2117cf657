/*
 * Builds a real class-level call graph and checks how it is reported. Three sources are compiled
 * together, and each package is packed into its own jar. The SHA-1 of lib.jar goes into the policy
 * file, so lib.jar must be written before that file. Then one server runs for two evaluations,
 * each scanning lib.jar plus exactly one application jar, and the printed report is compared. The
 * server is stopped in a finally block whatever the assertions do.
 */
package com.telralix.insight.scan.cli;

import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.stubs.policy.PolicyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Policy evaluation with call-flow analysis against the stand-in policy server: lib.jar is flagged
 * with the vulnerable method lib/Vuln.parse; the main of calls.jar calls it, the main of quiet.jar
 * calls another method of the same class only. The stand-in asks for RTA (not the default RTA_PLUS).
 */
class CallFlowEvaluationTest
{
  /**
   * Holds the sources, the compiled classes, the jars, the policy file and one scan XML per
   * evaluated application.
   */
  @TempDir
  Path dir;

  @Test
  void reportsTheVulnerableMethodCallableFromTheCallingJarOnly() throws Exception {
    Path src = Files.createDirectories(dir.resolve("src"));
    Files.writeString(src.resolve("Vuln.java"),
        "package lib; public class Vuln { public void parse(String s) {} public void format() {} }");
    Files.writeString(src.resolve("Calls.java"),
        "package calls; public class Calls { public static void main(String[] a) { new lib.Vuln().parse(\"x\"); } }");
    Files.writeString(src.resolve("Quiet.java"),
        "package quiet; public class Quiet { public static void main(String[] a) { new lib.Vuln().format(); } }");
    Path classes = dir.resolve("classes");
    // Compiling all three files in one javac run lets Calls and Quiet resolve lib.Vuln, and "-d"
    // lays the classes out by package under classes/lib, classes/calls and classes/quiet; exit
    // code 0 means success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
        src.resolve("Vuln.java").toString(), src.resolve("Calls.java").toString(), src.resolve("Quiet.java").toString()));
    byte[] lib = jar(classes, "lib");
    // HexFormat.of() gives lowercase hex of the 20-byte digest, which is the form the policy file
    // lines are keyed on.
    String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(lib));
    // The first line flags the jar's hash with threat level 9 and action fail; the second ties the
    // CVE to the JVM descriptor of parse(String); the third picks the algorithm the report must
    // name.
    Path policies = Files.writeString(dir.resolve("policies.txt"), sha1 + " 9 fail Security-Critical\n"
        + "signature " + sha1 + " CVE-2099-0001 lib/Vuln.parse(Ljava/lang/String;)V\n"
        + "callflow RTA 2\n");
    // Only the files on disk are needed for these two jars, so their returned bytes are ignored.
    jar(classes, "calls");
    jar(classes, "quiet");

    // The URL is read back through server.getUrl() in evaluate rather than fixed, so port 0 is
    // passed here.
    PolicyServer server = PolicyServer.start(0, "admin", "secret", policies);
    try {
      String calls = evaluate(server, "calls");
      // Calls.main invokes parse, so the one flagged method counts as callable, and its CVE and
      // descriptor follow on the next line indented by two spaces.
      assertTrue(calls.contains("(algorithm RTA): 1 of 1 vulnerable methods callable\n"
          + "  CVE-2099-0001 lib/Vuln.parse(Ljava/lang/String;)V"), calls);
      // Quiet.main reaches only format on the same class, so the count is 0 of 1 and no CVE line
      // is printed.
      String quiet = evaluate(server, "quiet");
      assertTrue(quiet.contains("(algorithm RTA): 0 of 1 vulnerable methods callable"), quiet);
      assertFalse(quiet.contains("CVE-2099-0001"), quiet);
    }
    finally {
      server.stop();
    }
  }

  /**
   * Passes only lib.jar and the named application jar, so the other application's call into Vuln
   * cannot affect the count. Each run writes its own APP.xml, and a zero exit code is required.
   */
  private String evaluate(final PolicyServer server, final String app) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    List<File> targets = List.of(dir.resolve("lib.jar").toFile(), dir.resolve(app + ".jar").toFile());
    assertEquals(0, new DefaultPolicyEvaluator(new Scanner(), new RestClientFactory()).evaluate(server.getUrl(),
        "admin", "secret", app, "build", targets, dir.resolve(app + ".xml").toFile(), null,
        new PrintStream(output, true, StandardCharsets.UTF_8)));
    // Line separators are turned into "\n" so the multi-line contains check above holds on any
    // platform.
    return output.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
  }

  /**
   * Packs the classes of one package as dir/PACKAGE.jar.
   */
  private byte[] jar(final Path classes, final String pkg) throws IOException {
    // Entries are named "PKG/Class.class" and taken from classes/PKG. Files.list is not recursive,
    // so only the package's top-level class files are packed.
    Path jar = dir.resolve(pkg + ".jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
         Stream<Path> files = Files.list(classes.resolve(pkg))) {
      // Iterating through a method-reference Iterable instead of forEach lets Files.copy throw its
      // checked IOException straight out of the loop.
      for (Path file : (Iterable<Path>) files::iterator) {
        out.putNextEntry(new JarEntry(pkg + "/" + file.getFileName()));
        Files.copy(file, out);
        out.closeEntry();
      }
    }
    // The bytes are read after the try block closes the JarOutputStream, which is when the zip's
    // central directory is written, so the returned bytes are the complete jar that the hash is
    // taken from.
    return Files.readAllBytes(jar);
  }
}
