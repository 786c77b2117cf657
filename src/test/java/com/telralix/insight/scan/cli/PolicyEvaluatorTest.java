/*
 * Each test starts a fresh policy server whose only policy flags flagged.jar by SHA-1 and stops it
 * afterwards. evaluate scans the app folder with fixed user and application and prints into a
 * shared buffer that output() decodes. Success gives exit code 0. A refused login, an unknown
 * stage and an unreachable server each give 3, told apart only by their message.
 */
package com.telralix.insight.scan.cli;

import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.stubs.policy.PolicyServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the policy evaluation against the stand-in policy server (stubs/policy-server) on a folder
 * with two jars, one of them flagged by its SHA-1.
 */
class PolicyEvaluatorTest
{
  @TempDir
  Path dir;

  private PolicyServer server;

  /**
   * JUnit makes a new test instance per test method by default, so each test starts with an empty
   * buffer.
   */
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();

  @BeforeEach
  void startServer() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    // Each entry's content is its own name, so the two jars differ and only the flagged one
    // matches the policy hash.
    byte[] flagged = jar(app.resolve("flagged.jar"), "a/A.class");
    jar(app.resolve("clean.jar"), "b/B.class");
    String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(flagged));
    Path policies = Files.writeString(dir.resolve("policies.txt"), sha1 + " 9 fail Security-Critical\n");
    // The server accepts user "admin" with password "secret", which evaluate sends unless a test
    // passes another password.
    server = PolicyServer.start(0, "admin", "secret", policies);
  }

  @AfterEach
  void stopServer() {
    server.stop();
  }

  @Test
  void alertsTheFlaggedJarOnly() {
    assertEquals(0, evaluate(server.getUrl(), "secret", "build"));
    assertTrue(output().contains("1 policy alert"), output());
    assertTrue(output().contains("Policy 'Security-Critical' (threat level 9), action fail"), output());
    assertTrue(output().contains("flagged.jar"), output());
    // clean.jar lives in the same scanned folder but has no matching hash, so it must not be named
    // in the alert.
    assertFalse(output().contains("clean.jar"), output());
  }

  @Test
  void wrongPasswordIsReportedAsRefusedLogin() {
    assertEquals(3, evaluate(server.getUrl(), "wrong", "build"));
    assertTrue(output().contains("Login refused"), output());
  }

  @Test
  void unknownStageIsReportedBeforeScanning() {
    // The message must come first and scan.xml must not exist, which shows the stage is rejected
    // before any file is scanned.
    assertEquals(3, evaluate(server.getUrl(), "secret", "production"));
    assertTrue(output().startsWith("Unknown stage 'production'"), output());
    assertFalse(Files.exists(dir.resolve("scan.xml")));
  }

  @Test
  void unreachableServerIsReportedAsSuch() {
    // The URL is taken before stopping the server, so the evaluation targets an address where
    // nothing answers any more.
    URI url = server.getUrl();
    server.stop();
    assertEquals(3, evaluate(url, "secret", "build"));
    assertTrue(output().contains("Cannot reach the server"), output());
  }

  private int evaluate(final URI url, final String password, final String stage) {
    return new DefaultPolicyEvaluator(new Scanner(), new RestClientFactory()).evaluate(url, "admin", password,
        "my-app", stage, List.of(dir.resolve("app").toFile()), dir.resolve("scan.xml").toFile(), null,
        new PrintStream(output, true, StandardCharsets.UTF_8));
  }

  private String output() {
    return output.toString(StandardCharsets.UTF_8);
  }

  /**
   * Writes a one-entry jar whose content is the entry name, then returns the whole file read after
   * the streams close.
   */
  private static byte[] jar(final Path path, final String entry) throws IOException {
    try (OutputStream file = Files.newOutputStream(path); JarOutputStream jar = new JarOutputStream(file)) {
      jar.putNextEntry(new ZipEntry(entry));
      jar.write(entry.getBytes(StandardCharsets.UTF_8));
    }
    return Files.readAllBytes(path);
  }
}
