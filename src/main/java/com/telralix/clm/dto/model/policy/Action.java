package com.telralix.clm.dto.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An action a policy alert causes (for example fail or warn), with its optional target. Other
 * server properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action
{
  private String actionTypeId;

  private String target;

  public Action() {
    // for deserialization
  }

  public Action(final String actionTypeId, final String target) {
    this.actionTypeId = actionTypeId;
    this.target = target;
  }

  public String getActionTypeId() {
    return actionTypeId;
  }

  public String getTarget() {
    return target;
  }

  @Override
  public String toString() {
    return actionTypeId;
  }
}
