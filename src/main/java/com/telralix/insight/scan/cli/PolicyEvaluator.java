package com.telralix.insight.scan.cli;

import com.telralix.clm.dto.model.component.ComponentDisplayNameUtil;
import com.telralix.clm.dto.model.policy.Action;
import com.telralix.clm.dto.model.policy.ComponentFact;
import com.telralix.clm.dto.model.policy.PolicyAlert;
import com.telralix.clm.dto.model.policy.PolicyFact;
import com.telralix.clm.dto.model.policy.Stage;
import com.telralix.insight.brain.client.RestClient;
import com.telralix.insight.brain.client.RestClientFactory;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Evaluates the policy of an application at a stage on the policy server: the server's licensed
 * features are asked for first (this also checks the login), the targets are scanned with them, the
 * scan file is sent for the application and stage, and the policy alerts that come back are printed.
 */
public abstract class PolicyEvaluator
{
  static final String FEATURES_PATH = "api/features";

  static final String EVALUATION_PATH = "api/evaluation/";

  private final Scanner scanner;

  private final RestClientFactory restClientFactory;

  protected PolicyEvaluator(final Scanner scanner, final RestClientFactory restClientFactory) {
    this.scanner = scanner;
    this.restClientFactory = restClientFactory;
  }

  /**
   * @param configFile scan properties, or null for the defaults
   * @return 0 when evaluated, 1 when evaluated but some files could not be scanned, 3 when the stage
   * is unknown or the server could not be reached, refused the login or failed
   */
  public int evaluate(final URI serverUrl, final String username, final String password,
                      final String applicationId, final String stageId, final List<File> targets,
                      final File scanFile, final File configFile, final PrintStream out)
  {
    if (!Stage.isValidStageTypeId(stageId)) {
      out.println("Unknown stage '" + stageId + "': use one of " + String.join(", ", Stage.ID_DEVELOP,
          Stage.ID_SOURCE, Stage.ID_BUILD, Stage.ID_STAGE_RELEASE, Stage.ID_RELEASE, Stage.ID_OPERATE,
          Stage.ID_COMPLIANCE));
      return 3;
    }
    try {
      RestClient client = restClientFactory.newClient(serverUrl, username, password);
      Set<String> licensedFeatures = client.get(FEATURES_PATH, new TypeReference<Set<String>>() { });
      CliScanResult result = scanner.scan(targets, scanFile, configFile, licensedFeatures, out);
      List<PolicyAlert> alerts = client.post(
          EVALUATION_PATH + URLEncoder.encode(applicationId, StandardCharsets.UTF_8).replace("+", "%20") + "/"
              + stageId, result.getScanFile(), "application/xml", new TypeReference<List<PolicyAlert>>() { });
      print(applicationId, stageId, alerts, out);
      return result.hasScanningErrors() ? 1 : 0;
    }
    catch (IOException e) {
      out.println("Policy evaluation failed: " + e.getMessage());
      return 3;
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
