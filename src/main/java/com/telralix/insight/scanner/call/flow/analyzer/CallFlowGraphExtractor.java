/*
 * Builds a call-flow graph and returns a handler that answers vulnerability queries against it.
 * The static factory always returns the BomXray-based extractor, wrapping the given config in a
 * BomXrayConfiguration.
 */
package com.telralix.insight.scanner.call.flow.analyzer;

import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayConfiguration;
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayExtractor;
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayRuntime;

import java.io.IOException;

import org.slf4j.Logger;

public interface CallFlowGraphExtractor
{
    CallFlowGraphHandler<?> buildCallFlowGraph() throws IOException, CallFlowGraphBuildException;

    static CallFlowGraphExtractor newInstance(
            final Logger log,
            final CallFlowAnalysisConfig config)
    {
        return new BomXrayExtractor(log, new BomXrayRuntime(), new BomXrayConfiguration(config));
    }
}
