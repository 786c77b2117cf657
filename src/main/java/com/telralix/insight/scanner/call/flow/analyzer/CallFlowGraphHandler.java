/*
 * Contract for producing a vulnerability signature analysis from a list of components and their
 * signatures; T names the graph type an implementation holds.
 */
package com.telralix.insight.scanner.call.flow.analyzer;

import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;

public interface CallFlowGraphHandler<T> {
  VulnerabilitySignatureAnalysisDTO buildVulnerabilitySignatureAnalysis(
      ComponentWithSignaturesList vulnerableComponentWithSignaturesList
  );
}
