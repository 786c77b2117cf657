package com.telralix.nexus.git.utils;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnvironmentTest
{
  @Test
  void overridesWinOverTheSystemEnvironment() {
    Environment environment = new Environment();
    environment.addEnvironmentOverrides(Map.of(Environment.GitLabCI.COMMIT_HASH_ENV_VARIABLE, "abc"));
    environment.addEnvironmentOverrides(null);

    assertEquals("abc", environment.getVariable(Environment.GitLabCI.COMMIT_HASH_ENV_VARIABLE));
    assertEquals(System.getenv("PATH"), environment.getVariable("PATH"));
  }
}
