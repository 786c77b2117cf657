/*
 * Checks the display names ComponentDisplayNameUtil builds from a component identifier's format
 * and coordinate map, one row per format. It also checks that a maven identifier without a groupId
 * gives null. The id helper turns a semicolon-separated list of key=value pairs into that map.
 */
package com.telralix.clm.dto.model.component;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ComponentDisplayNameUtilTest
{
  static ComponentIdentifier id(final String format, final String coordinates) {
    Map<String, String> map = new HashMap<>();
    for (String pair : coordinates.split(";")) {
      // The -1 limit keeps an empty trailing value. Without it, a pair such as update= would split
      // into one element and kv[1] would throw.
      String[] kv = pair.split("=", -1);
      map.put(kv[0], kv[1]);
    }
    ComponentIdentifier identifier = new ComponentIdentifier();
    identifier.setFormat(format);
    identifier.setCoordinates(map);
    return identifier;
  }

  /**
   * Columns are format, coordinates and expected name. CsvSource trims unquoted blanks, so the
   * quoted cpe value is needed to keep its trailing space. The rows show several rules: a maven
   * classifier leaves an empty slot before it, and generic extra coordinates appear sorted by key.
   * An empty namespace is dropped, conda omits missing parts, and an unknown format just joins its
   * values.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "maven    | groupId=g;artifactId=a;version=1;extension=jar                    | g : a : 1",
      "maven    | groupId=g;artifactId=a;version=1;classifier=src                   | g : a :  : src : 1",
      "generic  | name=x;version=1;b=B;a=A                                         | x : 1 : A : B",
      "pypi     | name=n;version=1;qualifier=q;extension=whl                        | n (q) 1 (.whl)",
      "rpm      | name=bash;version=5.1;architecture=x86_64                         | bash-5.1.x86_64",
      "gem      | name=rails;version=7;platform=ruby                                | rails 7",
      "pecoff   | namespace=;name=n;version=1                                       | n 1",
      "conda    | channel=c;subdir=s;name=n;version=1;build=b;type=t                | c/s/n/1/b.t",
      "conda    | name=n;version=1                                                  | n/1",
      "cpe      | namespace=v;name=n;version=1;update=                              | 'v : n : 1 : '",
      "hf-repo  | repo_id=org/m;version=main                                        | org/m : main : (Hugging Face Repo)",
      "unknown  | k1=v1;k2=v2                                                       | v1 : v2"
  })
  void rendersEachFormat(final String format, final String coordinates, final String expected) {
    // toString is called on the result, so every row must produce a non-null name.
    assertEquals(expected, ComponentDisplayNameUtil.fromIdentifier(id(format, coordinates)).toString());
  }

  @Test
  void mavenWithoutGroupHasNoName() {
    // Without a groupId no maven name is built, and null comes back.
    assertNull(ComponentDisplayNameUtil.fromIdentifier(id("maven", "artifactId=a;version=1")));
  }
}
