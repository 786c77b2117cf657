/*
 * Pairs the policy fact that triggered an alert with the actions to take.
 */
package com.telralix.clm.dto.model.policy;

import java.util.Collections;
import java.util.List;

public class PolicyAlert {

  private PolicyFact trigger;

  private List<Action> actions;

  public PolicyAlert() {
    // no-arg for deserialization
  }

  public PolicyAlert(PolicyFact trigger, List<Action> actions) {
    this.trigger = trigger;
    // A null action list becomes an immutable empty list, while the no-arg constructor leaves
    // actions null.
    this.actions = actions != null ? actions : Collections.emptyList();
  }

  /**
   * @return the trigger
   */
  public PolicyFact getTrigger() {
    return trigger;
  }

  /**
   * @return the actions
   */
  public List<Action> getActions() {
    return actions;
  }
}
