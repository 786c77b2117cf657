package com.telralix.clm.dto.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An action a policy alert causes (for example fail or warn). Other server properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action
{
  private String actionTypeId;

  public String getActionTypeId() {
    return actionTypeId;
  }

  @Override
  public String toString() {
    // Only the id, so the text is null when no id was sent.
    return actionTypeId;
  }
}
