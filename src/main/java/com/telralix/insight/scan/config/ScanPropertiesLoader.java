/*
 * Builds a scan configuration in a Properties object from a file, from default resources and from
 * aliases. A default only fills a key that is still unset, so the first source to set a key wins.
 * Call load before loadDefaults; the named resource then takes precedence over each
 * META-INF/insight/configuration.properties found on the classpath. resolveAliases expands
 * shorthand keys into their target keys, again without overwriting explicit values.
 */
package com.telralix.insight.scan.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ScanPropertiesLoader
{

  private final Logger log;

  /**
   * A leading ! means the target gets the negated value. Entries run in insertion order, so
   * filenames fills archiveNames before allData can.
   */
  private final Map<String, Collection<String>> aliases;

  @Inject
  public ScanPropertiesLoader() {
    this(LoggerFactory.getLogger(ScanPropertiesLoader.class));
  }

  public ScanPropertiesLoader(final Logger log) {
    this.log = log;
    this.aliases = new LinkedHashMap<>();
    this.aliases.put("anonymize", Collections.singletonList("anonymizeArtifactIds"));
    this.aliases.put("filenames", Arrays.asList("archiveNames", "resourceNames"));
    this.aliases.put("allData",
        Arrays.asList("archiveNames", "resourceNames", "pomProperties", "fileSizes", "hashFiles", "!anonymizeArtifactIds"));
  }

  public void load(final Properties props, final File file)
      throws IOException
  {
    this.log.info("Loading scan configuration from {}", file);

    try (FileInputStream is = new FileInputStream(file)) {
      props.load(is);
    }
  }

  /**
   * A null resource is skipped and a missing one is warned about, but classpath configuration
   * files are merged in either case.
   */
  public void loadDefaults(final Properties props, final String resource)
      throws IOException
  {
    if (resource != null) {
      URL url = this.getClass().getClassLoader().getResource(resource);
      if (url != null) {
        loadDefaults(props, url);
      }
      else {
        this.log.warn("Could not load scan configuration defaults from resource {}", resource);
      }
    }

    Enumeration<URL> en = this.getClass().getClassLoader().getResources("META-INF/insight/configuration.properties");
    while (en.hasMoreElements()) {
      URL url = en.nextElement();
      loadDefaults(props, url);
    }
  }

  private void loadDefaults(final Properties props, final URL url)
      throws IOException
  {
    this.log.debug("Loading scan configuration defaults from {}", url);

    Properties defaults = new Properties();
    try (InputStream is = url.openStream()) {
      defaults.load(is);
    }
    merge(props, defaults);
  }

  private void merge(final Properties dominant, final Properties recessive) {
    for (Map.Entry<Object, Object> entry : recessive.entrySet()) {
      String key = entry.getKey().toString();
      // Any key already present keeps its value, so the dominant properties win.
      if (dominant.getProperty(key) == null) {
        dominant.setProperty(key, entry.getValue().toString());
      }
    }
  }

  public void resolveAliases(final Properties props) {
    for (Map.Entry<String, Collection<String>> entry : this.aliases.entrySet()) {
      String value = props.getProperty(entry.getKey());
      if (value != null) {
        for (String key : entry.getValue()) {
          // With allData=true and anonymizeArtifactIds unset, anonymizeArtifactIds becomes false.
          // Any value other than "true" (case ignored), such as "yes", negates to true.
          if (key.startsWith("!")) {
            key = key.substring(1);
            if (props.getProperty(key) == null) {
              props.setProperty(key, Boolean.toString(!Boolean.parseBoolean(value)));
            }
          }
          else if (props.getProperty(key) == null) {
            props.setProperty(key, value);
          }
        }
      }
    }
  }
}
