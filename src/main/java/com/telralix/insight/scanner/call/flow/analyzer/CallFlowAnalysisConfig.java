/*
 * Holds the inputs of a call-flow analysis: the files to scan, the namespaces that limit entry
 * points, and free-form properties whose keys are stored with a "callFlow" prefix. Both
 * constructors replace null lists with an empty list. The second constructor works on its own copy
 * of the given properties and fills the algorithm and thread-count keys from the DTO only where
 * the copy has no non-blank value.
 */
package com.telralix.insight.scanner.call.flow.analyzer;

import com.telralix.clm.dto.model.callflowanalysis.ApiCallFlowAnalysisConfigDTO;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class CallFlowAnalysisConfig {
  private final List<String> scanTargets;

  private final List<String> applicationNamespaces;

  private final Properties properties;

  public CallFlowAnalysisConfig(
      final List<String> scanTargets,
      final List<String> applicationNamespaces,
      final Properties properties)
  {
    this.scanTargets = emptyListIfNull(scanTargets);
    this.applicationNamespaces = emptyListIfNull(applicationNamespaces);
    // Keeps the caller's Properties object as given, possibly null; in that case every lookup
    // returns null and putProperty does nothing.
    this.properties = properties;
  }

  public CallFlowAnalysisConfig(
      final List<String> scanTargets,
      final List<String> applicationNamespaces,
      final Properties originalProperties,
      final ApiCallFlowAnalysisConfigDTO apiCallFlowAnalysisConfigDTO)
  {
    this.scanTargets = emptyListIfNull(scanTargets);
    this.applicationNamespaces = emptyListIfNull(applicationNamespaces);
    // A fresh Properties object, so the DTO values written below never change the caller's
    // instance.
    this.properties = new Properties();
    if (originalProperties != null) {
      this.properties.putAll(originalProperties);
    }
    if (apiCallFlowAnalysisConfigDTO != null) {
      // Values already in the properties win over the DTO; for example, a copied callFlowAlgorithm
      // entry leaves the DTO algorithm unused.
      if (StringUtils.isBlank(getProperty("Algorithm")) && apiCallFlowAnalysisConfigDTO.algorithm != null) {
        putProperty("Algorithm", apiCallFlowAnalysisConfigDTO.algorithm.getName());
      }
      if (StringUtils.isBlank(getProperty("ThreadCount")) && apiCallFlowAnalysisConfigDTO.threadCount != null) {
        putProperty("ThreadCount", apiCallFlowAnalysisConfigDTO.threadCount.toString());
      }
    }
  }

  /**
   * @return a collection of files (via full path-name) to be scanned
   */
  public List<String> getScanTargets() {
    return this.scanTargets;
  }

  /**
   * @return if specified, only build call-graph from entry points defined in the provided namespaces
   */
  public List<String> getApplicationNamespaces() {
    return this.applicationNamespaces;
  }

  public String getProperty(final String key) {
    return (this.properties != null ? this.properties.getProperty(getPropertyKey(key)) : null);
  }

  private void putProperty(final String key, final String value) {
    if (this.properties != null) {
      this.properties.put(getPropertyKey(key), value);
    }
  }

  private String getPropertyKey(final String suffix) {
        // A key such as ThreadCount becomes callFlowThreadCount, while a key that already starts
        // with callFlow is kept as is.
        return StringUtils.prependIfMissing(suffix, "callFlow");
    }

  private <T> List<T> emptyListIfNull(final List<T> list) {
    return (list != null ? list : Collections.emptyList());
  }
}
