/*
 * Builds a folder holding a jar, a zip in a subfolder, a gzipped tar, a plain file and a .git
 * folder, then runs Scanner.scan into scan.xml. The written XML is read back with XStream and the
 * item tree is flattened into a sorted map keyed by slash-joined path. The tests check the item
 * set, SHA-1 values, the Maven id, the one printed line and the scanner driver.
 */
package com.telralix.insight.scan.cli;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.io.XStreamFactory;
import com.telralix.insight.scan.util.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScanMainTest
{
  @TempDir
  Path dir;

  @Test
  void scansJarZipTarGzAndPlainFileWithHashesAndMavenIds() throws IOException {
    Path target = Files.createDirectories(dir.resolve("app"));
    zip(target.resolve("demo.jar"), "META-INF/maven/org.example/demo/pom.properties",
        "groupId=org.example\nartifactId=demo\nversion=1.2.3\n");
    zip(Files.createDirectories(target.resolve("lib")).resolve("pack.zip"), "readme.txt", "hello");
    // The tar.gz is written with Commons Compress over a GZIPOutputStream; the entry size is set
    // before the data because a tar header carries the size.
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
        new GZIPOutputStream(Files.newOutputStream(target.resolve("bundle.tar.gz"))))) {
      byte[] data = "tarred".getBytes(StandardCharsets.UTF_8);
      TarArchiveEntry entry = new TarArchiveEntry("x.txt");
      entry.setSize(data.length);
      tar.putArchiveEntry(entry);
      tar.write(data);
      tar.closeArchiveEntry();
    }
    Files.writeString(target.resolve("notes.txt"), "plain");
    // No key under app/.git appears in the expected list, so the folder and its config file must
    // be skipped.
    Files.writeString(Files.createDirectories(target.resolve(".git")).resolve("config"), "skipped by dirExcludes");
    // With anonymize=false, the expected keys below are plain file and entry names.
    Path config = Files.writeString(dir.resolve("scan.properties"), "anonymize=false\n");

    // A TreeMap keeps keys in sorted order, so the keySet can be compared directly with the
    // alphabetically ordered expected list.
    Map<String, ScanItem> items = new TreeMap<>();
    CliScanResult result = scan(target, config, items);

    assertFalse(result.hasScanningErrors());
    // Each archive appears both as an item and as the parent of its entries, and every top-level
    // key starts with the target folder's name "app/".
    assertEquals(List.of("app/bundle.tar.gz", "app/bundle.tar.gz/x.txt", "app/demo.jar",
        "app/demo.jar/META-INF/maven/org.example/demo/pom.properties", "app/lib/pack.zip",
        "app/lib/pack.zip/readme.txt", "app/notes.txt"), List.copyOf(items.keySet()));
    // The four outer files are hashed from disk, while the tar entry below is hashed from the
    // string it was written with.
    for (String path : List.of("app/bundle.tar.gz", "app/demo.jar", "app/lib/pack.zip", "app/notes.txt")) {
      assertEquals(HashUtils.hash(dir.resolve(path).toFile(), "SHA-1"), items.get(path).getSha1(), path);
    }
    // The id is built as groupId:artifactId:version from the jar's pom.properties.
    assertEquals("org.example:demo:1.2.3", items.get("app/demo.jar").getIds().get(0).getId());
    assertEquals(HashUtils.hash("tarred", "SHA-1"), items.get("app/bundle.tar.gz/x.txt").getSha1());
  }

  @Test
  void missingTargetGivesAnEmptyScan() throws IOException {
    Map<String, ScanItem> items = new TreeMap<>();
    // A target that does not exist and no config file still write scan.xml, with no items and no
    // scanning errors.
    CliScanResult result = scan(dir.resolve("missing"), null, items);

    assertFalse(result.hasScanningErrors());
    assertTrue(items.isEmpty());
  }

  private CliScanResult scan(final Path target, final Path config, final Map<String, ScanItem> items)
      throws IOException
  {
    // Every test writes to dir/scan.xml and parses it back, so the assertions see the written
    // file, not in-memory objects.
    File scanFile = dir.resolve("scan.xml").toFile();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CliScanResult result = new Scanner().scan(List.of(target.toFile()), scanFile,
        config == null ? null : config.toFile(), null, new PrintStream(out, true, StandardCharsets.UTF_8));
    Scan scan = (Scan) XStreamFactory.newInstance().fromXML(scanFile);
    collect("", scan.getItems(), items);
    // The count printed by the scanner must equal the flattened count, which includes items nested
    // in archives.
    assertEquals("Wrote " + scanFile.getAbsolutePath() + " with " + items.size() + " items",
        out.toString(StandardCharsets.UTF_8).trim());
    assertEquals("security-cli", scan.getSummary().getScannerDriver());
    return result;
  }

  /**
   * Stores each item under its parent prefix plus its own path and recurses into DirectoryScanItem
   * children with a "/" added. For example, "app/demo.jar" with child
   * "META-INF/maven/org.example/demo/pom.properties" gives the key
   * "app/demo.jar/META-INF/maven/org.example/demo/pom.properties".
   */
  private static void collect(final String parent, final List<ScanItem> scanItems, final Map<String, ScanItem> items) {
    for (ScanItem item : scanItems) {
      items.put(parent + item.getPath(), item);
      if (item instanceof DirectoryScanItem) {
        collect(parent + item.getPath() + "/", ((DirectoryScanItem) item).getItems(), items);
      }
    }
  }

  /**
   * Writes a zip holding one UTF-8 entry; closing the stream finishes the archive.
   */
  private static void zip(final Path file, final String name, final String content) throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(content.getBytes(StandardCharsets.UTF_8));
    }
  }
}
