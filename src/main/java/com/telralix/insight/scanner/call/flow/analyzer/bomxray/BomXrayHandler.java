/*
 * Matches vulnerable method signatures against the methods of an already built call flow and
 * reports the ones found as a VulnerabilitySignatureAnalysisDTO. The call flow's method set is
 * built once per request with qualifiers stripped, and each signature's descriptor is parsed by
 * the runtime and looked up in that set. The result always carries the analyzer name, the runtime
 * version and the metrics handed in at construction, whether or not anything matched.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Streams;
import com.telralix.cat.bomxray.callflow.Callflow;
import com.telralix.cat.bomxray.skeleton.MethodSignature;
import com.telralix.cat.bomxray.skeleton.Qualifiers;
import com.telralix.clm.dto.model.signature.ComponentWithSignatures;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.FunctionSignature;
import com.telralix.clm.dto.model.signature.Signature;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class BomXrayHandler implements CallFlowGraphHandler<Callflow> {
    @VisibleForTesting
    static final String ANALYZER_NAME = "Bom-Xray";

    private final Logger log;

    private final BomXrayRuntime bomxray;

    private final Callflow callflow;

    private final VulnerabilitySignatureAnalysisDTO.MetricsDTO metricsDTO;

    public BomXrayHandler(
            final Logger log,
            final BomXrayRuntime bomxray,
            final Callflow callflow,
            final VulnerabilitySignatureAnalysisDTO.MetricsDTO metricsDTO)
    {
        this.log = Objects.requireNonNull(log);
        this.bomxray = Objects.requireNonNull(bomxray);
        this.callflow = Objects.requireNonNull(callflow);
        this.metricsDTO = Objects.requireNonNull(metricsDTO);
    }

    @Override
    public VulnerabilitySignatureAnalysisDTO buildVulnerabilitySignatureAnalysis(
            final ComponentWithSignaturesList vulnerableComponentWithSignaturesList)
    {
        boolean debug = log.isDebugEnabled();

        List<VulnerabilitySignatureAnalysisDTO.SignatureDTO> callableVulnerableMethods = new ArrayList<>();
        final List<ComponentWithSignatures> components = vulnerableComponentWithSignaturesList.getComponents();
        // With no components, the call flow is not read at all and the result holds an empty
        // signature list.
        if (components == null || components.isEmpty()) {
            log.info("No vulnerable components found");
        } else {
            log.info("Detecting callable vulnerable methods from {} vulnerable components", components.size());
            // Rebuilding every method with Qualifiers.empty() keeps the qualifiers attached by the
            // call flow out of the comparison against parsed signature descriptors.
            final Set<MethodSignature> nonQualifiedMethods = Streams.stream(getCallFlowGraph().getMethods().iterator())
                    .map(it -> new MethodSignature(it.getOwner(), it.getName(), it.getDescriptor(), Qualifiers.empty()))
                    .collect(Collectors.toSet());
            for (ComponentWithSignatures component : components) {
                if (debug) {
                    log.debug("Vulnerable component: {}, {} vulnerable method signatures", component.getPackageUrl(),
                            component.getSignatures().size());
                }
                for (Signature signature : component.getSignatures()) {
                    // A signature counts as callable when its parsed descriptor equals one of the
                    // call flow's methods; if the same signature appears in two components, it is
                    // added twice.
                    boolean found = nonQualifiedMethods.contains(convert(signature.getFunctionSignature()));
                    if (debug) {
                        log.debug("Vulnerable method signature: {}{}", signature.getFunctionSignature().getFunctionDescriptor(), found ? " FOUND" : "");
                    }
                    if (found) {
                        callableVulnerableMethods.add(convert(signature));
                    }
                }
            }
            if (callableVulnerableMethods.isEmpty()) {
                log.info("No callable vulnerable methods found");
            } else {
                log.info("Found {} callable vulnerable methods", callableVulnerableMethods.size());
            }
        }

        VulnerabilitySignatureAnalysisDTO result = new VulnerabilitySignatureAnalysisDTO();
        result.analyzer = new VulnerabilitySignatureAnalysisDTO.AnalyzerDTO();
        result.analyzer.name = ANALYZER_NAME;
        result.analyzer.version = bomxray.getVersion();
        // Signatures keep the order of the components and of the signatures within each component.
        result.signatures = callableVulnerableMethods;
        result.metricsDTO = metricsDTO;
        return (result);
    }

    @VisibleForTesting
    Callflow getCallFlowGraph() {
        return callflow;
    }

    private MethodSignature convert(FunctionSignature signature) {
        // Turns the descriptor text into a MethodSignature through the runtime, for lookup in the
        // stripped method set.
        return bomxray.parseMethodSignature(signature.getFunctionDescriptor());
    }

    /**
     * Builds the reported entry: the anchor is copied, and the function descriptor and parameters
     * form the only trace in the list.
     */
    private static VulnerabilitySignatureAnalysisDTO.SignatureDTO convert(final Signature signature) {
        VulnerabilitySignatureAnalysisDTO.SignatureDTO result = new VulnerabilitySignatureAnalysisDTO.SignatureDTO();
        result.anchor = signature.getAnchor();
        VulnerabilitySignatureAnalysisDTO.TraceDTO trace = new VulnerabilitySignatureAnalysisDTO.TraceDTO();
        trace.functionDescriptor = signature.getFunctionSignature().getFunctionDescriptor();
        trace.functionParameters = signature.getFunctionSignature().getFunctionParameters();
        // Collections.singletonList gives an immutable one-element list, so callers cannot add
        // further traces to it.
        result.traces = Collections.singletonList(trace);
        return (result);
    }
}
