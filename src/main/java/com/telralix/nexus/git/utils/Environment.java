/*
 * Resolves variable names against overrides added at run time first, then against the process
 * environment. It also holds the names of commit and repository variables set by several CI
 * systems.
 */
package com.telralix.nexus.git.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to environment variables from the operating system or from provided environment overrides.
 */
public class Environment {

    private final Map<String, String> environmentOverride = new HashMap<>();

    public String getVariable(String name) {
        // HashMap.getOrDefault falls back only when the key is absent, so an override mapped to
        // null yields null and hides the OS value.
        return environmentOverride.getOrDefault(name, System.getenv(name));
    }

    /**
     * A null map is ignored; putAll copies the entries, so for a repeated key the newest value
     * wins.
     */
    public void addEnvironmentOverrides(Map<String, String> environment) {
        if (environment != null) {
            environmentOverride.putAll(environment);
        }
    }

    public static class JenkinsCI {
        public static final String COMMIT_HASH_ENV_VARIABLE = "GIT_COMMIT";
        public static final String REPOSITORY_URL_ENV_VARIABLE = "GIT_URL";

        private JenkinsCI() {
        }
    }

    public static class GitLabCI {
        public static final String COMMIT_HASH_ENV_VARIABLE = "CI_COMMIT_SHA";
        public static final String REPOSITORY_URL_ENV_VARIABLE = "CI_PROJECT_URL";

        private GitLabCI() {
        }
    }

    public static class AzureDevOpsCI {
        /**
         * Commit hash variables for builds triggered automatically (pull requests) and manually.
         */
        public static final String COMMIT_HASH_ENV_VARIABLE_AUTO_TRIGGER = "SYSTEM_PULLREQUEST_SOURCECOMMITID";
        public static final String COMMIT_HASH_ENV_VARIABLE_MANUAL_TRIGGER = "BUILD_SOURCEVERSION";

        private AzureDevOpsCI() {
        }
    }
}
