/*
 * Adapts a CallFlowAnalysisConfig to the settings the BomXray extractor needs. The constructor
 * reads the ThreadCount and Algorithm properties once, validates them and overrides the defaults.
 * Scan targets and namespaces are read from the wrapped config on each call.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.telralix.cat.bomxray.callflow.CallflowAlgorithm;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowAnalysisConfig;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BomXrayConfiguration {
    private final CallFlowAnalysisConfig delegateConfig;

    /**
     * The default is half the available processors, but at least one: 8 processors give 4, and a
     * single processor gives 0, which is raised to 1.
     */
    private int threadCount = Math.max(Runtime.getRuntime().availableProcessors() / 2, 1);

    @NotNull
    private CallflowAlgorithm algorithm = CallflowAlgorithm.RTA_PLUS;

    public BomXrayConfiguration(CallFlowAnalysisConfig delegateConfig)
    {
        this.delegateConfig = Objects.requireNonNull(delegateConfig);

        // threadCount
        parseAndSetThreadCount(delegateConfig.getProperty("ThreadCount"));

        // algorithm
        parseAndSetAlgorithm(delegateConfig.getProperty("Algorithm"));
    }

    public int getThreadCount()
    {
        return threadCount;
    }

    private void parseAndSetThreadCount(@Nullable final String value)
    {
        if (value != null) {
            // Surrounding whitespace is trimmed first; Integer.parseInt throws
            // NumberFormatException for non-numeric text, so a bad value fails construction.
            int valueInt = Integer.parseInt(value.trim());
            // Zero and negative counts are rejected; 1 is accepted.
            if (valueInt < 1) {
                throw new IllegalArgumentException("Thread-count must be greater than 1");
            }
            this.threadCount = valueInt;
        }
    }

    @NotNull
    public CallflowAlgorithm getAlgorithm()
    {
        return algorithm;
    }

    private void parseAndSetAlgorithm(@Nullable final String value)
    {
        if (value != null) {
            try {
                algorithm = CallflowAlgorithm.parse(value);
            }
            catch (Exception e) {
                throw new IllegalArgumentException("Unknown algorithm: " + value);
            }
        }
    }

    /**
     * @return a collection of files (via full path-name) to be scanned
     */
    public List<String> getScanTargets()
    {
        return delegateConfig.getScanTargets();
    }

    /**
     * @return if specified, only build call-graph from entry points defined in the provided namespaces
     */
    public List<String> getApplicationNamespaces()
    {
        return delegateConfig.getApplicationNamespaces();
    }
}
