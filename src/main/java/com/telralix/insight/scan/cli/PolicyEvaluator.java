package com.telralix.insight.scan.cli;

import com.telralix.clm.dto.model.callflowanalysis.ApiCallFlowAnalysisConfigDTO;
import com.telralix.clm.dto.model.component.ComponentDisplayNameUtil;
import com.telralix.clm.dto.model.policy.Action;
import com.telralix.clm.dto.model.policy.ComponentFact;
import com.telralix.clm.dto.model.policy.PolicyAlert;
import com.telralix.clm.dto.model.policy.PolicyFact;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.insight.brain.client.RestClient;
import com.telralix.insight.brain.client.RestClientFactory;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowAnalysisConfig;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphBuildException;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphExtractor;
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayConfiguration;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 * Evaluates the policy of an application at a stage on the policy server: the server's licensed
 * features are asked for first (this also checks the login), the targets are scanned with them, the
 * scan file is sent for the application and stage, and the policy alerts that come back are printed.
 * When the server then names vulnerable methods of the components it flagged, the call flow of the
 * targets is built from their {@code main} methods with the server's call-flow settings, and the
 * vulnerable methods found callable are sent back and printed.
 */
public abstract class PolicyEvaluator
{
  static final String FEATURES_PATH = "api/features";

  static final String EVALUATION_PATH = "api/evaluation/";

  static final String CALL_FLOW_ANALYSIS_PATH = "api/callFlowAnalysis/";

  static final String CALL_FLOW_ANALYSIS_CONFIG_PATH = "api/callFlowAnalysisConfig";

  private final Scanner scanner;

  private final RestClientFactory restClientFactory;

  protected PolicyEvaluator(final Scanner scanner, final RestClientFactory restClientFactory) {
    this.scanner = scanner;
    this.restClientFactory = restClientFactory;
  }

  /**
   * @param configFile scan properties, or null for the defaults
   * @return 0 when evaluated, 1 when evaluated but some files could not be scanned, 3 when the stage
   * is unknown, the server could not be reached, refused the login or failed, or the call flow could
   * not be built
   */
  public int evaluate(final URI serverUrl, final String username, final String password,
                      final String applicationId, final String stageId, final List<File> targets,
                      final File scanFile, final File configFile, final PrintStream out)
  {
    // Checked before any connection, so an unknown stage returns 3 without contacting the server.
    if (!Stage.isValidStageTypeId(stageId)) {
      out.println("Unknown stage '" + stageId + "': use one of " + String.join(", ", Stage.ID_DEVELOP,
          Stage.ID_SOURCE, Stage.ID_BUILD, Stage.ID_STAGE_RELEASE, Stage.ID_RELEASE, Stage.ID_OPERATE,
          Stage.ID_COMPLIANCE));
      return 3;
    }
    try {
      RestClient client = restClientFactory.newClient(serverUrl, username, password);
      // Asked before scanning, so a refused login fails here before any target is walked.
      Set<String> licensedFeatures = client.get(FEATURES_PATH, new TypeReference<Set<String>>() { });
      CliScanResult result = scanner.scan(targets, scanFile, configFile, licensedFeatures, out);
      // URLEncoder writes a space as '+', which a path segment does not read as a space; "my app"
      // at build gives my%20app/build. The stage id needs no encoding once it has been validated
      // above.
      String applicationStage = URLEncoder.encode(applicationId, StandardCharsets.UTF_8).replace("+", "%20") + "/"
          + stageId;
      List<PolicyAlert> alerts = client.post(EVALUATION_PATH + applicationStage, result.getScanFile(),
          "application/xml", new TypeReference<List<PolicyAlert>>() { });
      print(applicationId, stageId, alerts, out);
      // Runs after the alerts are printed, so a call-flow failure still leaves them on the output
      // but makes the status 3.
      analyzeCallFlow(client, CALL_FLOW_ANALYSIS_PATH + applicationStage, targets, out);
      // Scanning errors give 1 only when every server step has succeeded.
      return result.hasScanningErrors() ? 1 : 0;
    }
    catch (IOException e) {
      out.println("Policy evaluation failed: " + e.getMessage());
      return 3;
    }
    catch (CallFlowGraphBuildException e) {
      out.println("Call-flow analysis failed: " + e.getMessage());
      return 3;
    }
  }

  /**
   * Asks the server for the vulnerable methods of the components it flagged; when it names any,
   * builds the call flow of the targets with the server's settings, sends the analysis back and
   * prints the vulnerable methods found callable.
   */
  private static void analyzeCallFlow(final RestClient client, final String path, final List<File> targets,
                                      final PrintStream out) throws IOException
  {
    ComponentWithSignaturesList vulnerable = client.get(path, new TypeReference<ComponentWithSignaturesList>() { });
    // With no flagged methods, neither the call-flow settings nor an analysis are sent for.
    if (vulnerable.getComponents().isEmpty()) {
      return;
    }
    // The targets' paths are the inputs of the analysis.
    CallFlowAnalysisConfig config = new CallFlowAnalysisConfig(
        targets.stream().map(File::getPath).collect(Collectors.toList()), null, null,
        client.get(CALL_FLOW_ANALYSIS_CONFIG_PATH, new TypeReference<ApiCallFlowAnalysisConfigDTO>() { }));
    VulnerabilitySignatureAnalysisDTO analysis = CallFlowGraphExtractor
        .newInstance(LoggerFactory.getLogger(PolicyEvaluator.class), config).buildCallFlowGraph()
        .buildVulnerabilitySignatureAnalysis(vulnerable);
    // The server's reply is not used.
    client.post(path, analysis, new TypeReference<Map<String, Object>>() { });
    out.println("Call-flow analysis by " + analysis.analyzer.name + " " + analysis.analyzer.version + " (algorithm "
        + new BomXrayConfiguration(config).getAlgorithm() + "): " + analysis.signatures.size() + " of "
        + vulnerable.getComponents().stream().mapToInt(component -> component.getSignatures().size()).sum()
        + " vulnerable methods callable");
    for (VulnerabilitySignatureAnalysisDTO.SignatureDTO signature : analysis.signatures) {
      // Only the first trace is printed; get(0) throws when a signature has no traces.
      out.println("  " + signature.anchor + " " + signature.traces.get(0).functionDescriptor);
    }
  }

  private static void print(final String applicationId, final String stageId, final List<PolicyAlert> alerts,
                            final PrintStream out)
  {
    out.println("Policy evaluation of '" + applicationId + "' at stage '" + stageId + "': " + alerts.size()
        + " policy alert" + (alerts.size() == 1 ? "" : "s"));
    for (PolicyAlert alert : alerts) {
      PolicyFact policy = alert.getTrigger();
      out.println("  Policy '" + policy.getPolicyName() + "' (threat level " + policy.getThreatLevel()
          + "), action " + (alert.getActions() == null ? "none"
          : alert.getActions().stream().map(Action::toString).collect(Collectors.joining(", "))));
      for (ComponentFact component : policy.getComponentFacts()) {
        // Fills the missing name on the alert's own component object, not only in the printout.
        if (component.getDisplayName() == null && component.getComponentIdentifier() != null) {
          component.setDisplayName(ComponentDisplayNameUtil.fromIdentifier(component.getComponentIdentifier()));
        }
        out.println("    " + (component.getDisplayName() == null ? "unknown component" : component.getDisplayName())
            + (component.getComponentIdentifier() == null ? "" : " " + component.getComponentIdentifier())
            + " sha1 " + component.getHash() + " at " + String.join(", ", component.getPathnames())
            + " " + component.getConstraintFacts());
      }
    }
  }
}
