/*
 * Compiles variants of the SAMPLE source with the system javac, each into its own numbered folder.
 * The class bytes are digested with every HashType, and each type is compared as a list of hex
 * strings. The tests pin down which source changes each type follows: package, method code, class
 * header, single fields or methods, annotation order. They also cover class detection by file
 * name, rejection of a newer class-file version, and the hash attributes a jar scan writes.
 */
package com.telralix.insight.scan.hash;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.XStreamFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compiles small classes and hashes them through the Digester, with every hash type requested.
 */
class ClassHashesTest
{
  /**
   * The first %s is the package and the second takes extra members. Implementing
   * Comparable<Sample> makes javac emit a bridge compareTo(Object), so the class has four methods
   * and two fields, next then count.
   */
  private static final String SAMPLE = "package %s;\n"
      + "public class Sample implements Comparable<Sample> {\n"
      + "  Sample next;\n"
      + "  int count = 1;\n"
      + "  public int compareTo(Sample other) { return count - other.count; }\n"
      + "  Sample link(Sample other) { next = other; return new Sample(); }\n"
      + "%s"
      + "}\n";

  @TempDir
  Path tmp;

  /**
   * Numbers the compile folders c0, c1 and so on, so compiling twice in one test never reads an
   * earlier Sample.class.
   */
  private int compilations;

  /**
   * Runs with releases 8, 11 and 17, so the package rule is checked across several class-file
   * versions.
   */
  @ParameterizedTest
  @ValueSource(strings = {"8", "11", "17"})
  void nopkgHashesAreEqualForTheSameClassInAnotherPackageAndTheOthersDiffer(final String release) throws Exception {
    Map<HashType, IMatchable> a = digest(release, source("a", ""));
    Map<HashType, IMatchable> b = digest(release, source("b", ""));

    // Every type whose name starts with NOPKG_ must ignore the package, and every other type must
    // change with it.
    for (final HashType type : HashType.values()) {
      if (type.name().startsWith("NOPKG_")) {
        assertEquals(hex(a.get(type)), hex(b.get(type)), type.name());
      }
      else {
        assertNotEquals(hex(a.get(type)), hex(b.get(type)), type.name());
      }
    }
  }

  @Test
  void bytecodeHashFollowsMethodCodeAndSignatureHashDoesNot() throws Exception {
    Map<HashType, IMatchable> one = digest("17", source("a", ""));
    // Only the body of compareTo(Sample) changes, so only code-sensitive hashes may differ.
    Map<HashType, IMatchable> other = digest("17", source("a", "").replace("other.count", "other.count + 1"));

    assertNotEquals(hex(one.get(HashType.BYTECODE)), hex(other.get(HashType.BYTECODE)));
    assertEquals(hex(one.get(HashType.SIGNATURE)), hex(other.get(HashType.SIGNATURE)));
  }

  @Test
  void typeHashCoversTheHeaderOnly() throws Exception {
    Map<HashType, IMatchable> plain = digest("17", source("a", ""));
    // moreMembers adds a field and a method but keeps the header, and otherHeader adds one
    // interface. TYPE must ignore the first change and follow the second, while SIGNATURE follows
    // the added members.
    Map<HashType, IMatchable> moreMembers = digest("17", source("a", "  int size;\n  void clear() { }\n"));
    Map<HashType, IMatchable> otherHeader = digest("17", source("a", "").replace("implements Comparable<Sample>",
        "implements Comparable<Sample>, java.io.Serializable"));

    assertEquals(hex(plain.get(HashType.TYPE)), hex(moreMembers.get(HashType.TYPE)));
    assertNotEquals(hex(plain.get(HashType.SIGNATURE)), hex(moreMembers.get(HashType.SIGNATURE)));
    assertNotEquals(hex(plain.get(HashType.TYPE)), hex(otherHeader.get(HashType.TYPE)));
  }

  @Test
  void fieldHashesAreOnePerFieldInOrder() throws Exception {
    List<String> one = hex(digest("17", source("a", "")).get(HashType.FIELD));
    // Making next transient changes only the first field's hash; count, the second field, keeps
    // its hash.
    List<String> other = hex(digest("17", source("a", "").replace("Sample next", "transient Sample next"))
        .get(HashType.FIELD));

    assertEquals(2, one.size());
    assertNotEquals(one.get(0), other.get(0));
    assertEquals(one.get(1), other.get(1));
  }

  @Test
  void methodHashesFollowTheCodeOfEachMethodAndMethodSignatureHashesDoNot() throws Exception {
    Map<HashType, IMatchable> one = digest("17", source("a", ""));
    // Only the body of link changes, and link is index 2 in the method order listed below.
    Map<HashType, IMatchable> other = digest("17", source("a", "").replace("return new Sample();", "return this;"));

    // <init>, compareTo(Sample), link(Sample), the bridge compareTo(Object)
    List<String> methods = hex(one.get(HashType.METHOD));
    List<String> otherMethods = hex(other.get(HashType.METHOD));
    assertEquals(4, methods.size());
    for (int i = 0; i < methods.size(); i++) {
      // Every method hash must stay equal except index 2, link, whose code changed.
      assertEquals(i != 2, methods.get(i).equals(otherMethods.get(i)), "method " + i);
    }
    // METHOD_SIGNATURE ignores the changed body, and its list must not equal the METHOD list for
    // the same class.
    assertEquals(hex(one.get(HashType.METHOD_SIGNATURE)), hex(other.get(HashType.METHOD_SIGNATURE)));
    assertNotEquals(methods, hex(one.get(HashType.METHOD_SIGNATURE)));
  }

  @Test
  void annotationElementOrderDoesNotMatterButArrayOrderDoes() throws Exception {
    // Declares an annotation A with an int element and an int[] element and puts it on m. The
    // reordered variant swaps the named elements, while otherArray swaps the array values.
    String annotated = "  @interface A { int x(); int[] y(); }\n  @A(x = 1, y = {2, 3}) void m() { }\n";
    Map<HashType, IMatchable> one = digest("17", source("a", annotated));
    Map<HashType, IMatchable> reordered = digest("17", source("a", annotated.replace("x = 1, y = {2, 3}", "y = {2, 3}, x = 1")));
    Map<HashType, IMatchable> otherArray = digest("17", source("a", annotated.replace("{2, 3}", "{3, 2}")));

    assertEquals(hex(one.get(HashType.SIGNATURE)), hex(reordered.get(HashType.SIGNATURE)));
    assertNotEquals(hex(one.get(HashType.SIGNATURE)), hex(otherArray.get(HashType.SIGNATURE)));
  }

  @Test
  void javaTypeHashesAreOnlyForClassFilesAndOnlyWhenRequested() throws Exception {
    byte[] bytes = compile("17", source("a", ""));

    // The name "Sample.bin" is not a class file, so only CONTENT comes back even though all types
    // are requested, and it equals the plain SHA-1 of the bytes.
    Map<HashType, IMatchable> notAClass = new Digester().digest(new ByteArrayInputStream(bytes), "Sample.bin",
        EnumSet.allOf(HashType.class));
    // With a ".class" name, only the two requested types come back.
    Map<HashType, IMatchable> someTypes = new Digester().digest(new ByteArrayInputStream(bytes), "Sample.class",
        EnumSet.of(HashType.CONTENT, HashType.NOPKG_TYPE));

    assertEquals(EnumSet.of(HashType.CONTENT), notAClass.keySet());
    assertEquals(List.of(DigestUtils.sha1Hex(bytes)), hex(notAClass.get(HashType.CONTENT)));
    assertEquals(EnumSet.of(HashType.CONTENT, HashType.NOPKG_TYPE), someTypes.keySet());
  }

  @Test
  void classFilesNewerThanSupportedAreRejected() throws Exception {
    byte[] bytes = compile("17", source("a", ""));
    // Byte 7 of a class file is the low byte of its major version, and release 17 writes 61.
    // Raising it to 67 must make the Digester throw UnsupportedOperationException.
    bytes[7] = 67;

    assertThrows(UnsupportedOperationException.class,
        () -> new Digester().digest(new ByteArrayInputStream(bytes), "Sample.class", EnumSet.of(HashType.BYTECODE)));
  }

  @Test
  void scanningAJarWithJavaTypeHashingWritesTheHashesOfItsClass() throws Exception {
    // The expected hashes come from a second compile of the same source, which assumes javac
    // writes identical bytes both times.
    byte[] bytes = compile("17", source("a", ""));
    Map<HashType, IMatchable> expected = digest("17", source("a", ""));
    Path jar = tmp.resolve("app.jar");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
      zip.putNextEntry(new ZipEntry("a/Sample.class"));
      zip.write(bytes);
    }
    Properties properties = new Properties();
    // Both settings are turned on, so the scan writes member hashes as well as whole-class hashes.
    properties.setProperty("hashJavaTypes", "true");
    properties.setProperty("hashJavaTypeMembers", "true");
    Scan scan = new Scan(new ScanConfiguration(properties));

    // The detector is built from the same properties, so app.jar is opened as an archive and
    // a/Sample.class is hashed inside it.
    new FileScanner(new Digester(), new Anonymizer()).scan(new ScanSession(scan, null, null, null),
        new SupportedArchiveTypes().getArchiveDetector(properties), List.of(jar.toFile()));

    String xml = XStreamFactory.newInstance().toXML(scan);
    // As asserted, sha1 carries CONTENT, sha1JA001 carries BYTECODE, and sha1KB001 and sha1LD001
    // carry the FIELD and NOPKG_METHOD lists joined by commas in order.
    assertTrue(xml.contains(" sha1=\"" + hex(expected.get(HashType.CONTENT)).get(0) + "\""), xml);
    assertTrue(xml.contains(" sha1JA001=\"" + hex(expected.get(HashType.BYTECODE)).get(0) + "\""), xml);
    assertTrue(xml.contains(" sha1KB001=\"" + String.join(",", hex(expected.get(HashType.FIELD))) + "\""), xml);
    assertTrue(xml.contains(" sha1LD001=\"" + String.join(",", hex(expected.get(HashType.NOPKG_METHOD))) + "\""), xml);
  }

  private static String source(final String pkg, final String extraMembers) {
    return String.format(SAMPLE, pkg, extraMembers);
  }

  /**
   * Digests the compiled class under the name Sample.class, asking for every HashType.
   */
  private Map<HashType, IMatchable> digest(final String release, final String source) throws Exception {
    return new Digester().digest(new ByteArrayInputStream(compile(release, source)), "Sample.class",
        EnumSet.allOf(HashType.class));
  }

  private byte[] compile(final String release, final String source) throws Exception {
    Path dir = Files.createDirectory(tmp.resolve("c" + compilations++));
    Path file = Files.write(dir.resolve("Sample.java"), source.getBytes(StandardCharsets.UTF_8));
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    assertEquals(0, javac.run(null, null, null, "--release", release, "-d", dir.toString(), file.toString()));
    // Takes the text between "package " and the first ';', so "package a;" gives "a"; the source
    // must begin with that declaration.
    String pkg = source.substring("package ".length(), source.indexOf(';'));
    // javac writes the class under dir/PKG/Sample.class because of "-d".
    return Files.readAllBytes(dir.resolve(pkg).resolve("Sample.class"));
  }

  /**
   * Gives one hex string per Hash in the order getHashes returns them, so a single-hash type
   * yields a list of one.
   */
  private static List<String> hex(final IMatchable matchable) {
    List<String> hex = new ArrayList<>();
    for (final Hash hash : matchable.getHashes()) {
      hex.add(hash.toHexString());
    }
    return hex;
  }
}
