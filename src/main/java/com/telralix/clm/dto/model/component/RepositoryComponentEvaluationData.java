/*
 * Carries a request index, a quarantine flag, a catalog date, and a policy alert list that starts
 * empty instead of null.
 */
package com.telralix.clm.dto.model.component;

import com.telralix.clm.dto.model.policy.PolicyAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepositoryComponentEvaluationData {

  public int requestIndex;

  public boolean quarantine;

  public Date catalogDate;

  public List<PolicyAlert> policyAlerts = new ArrayList<>();

  /**
   * The no-argument form leaves quarantine false.
   */
  public RepositoryComponentEvaluationData() {
  }

  public RepositoryComponentEvaluationData(boolean quarantine) {
    this.quarantine = quarantine;
  }

}
