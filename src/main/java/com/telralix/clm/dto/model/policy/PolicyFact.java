package com.telralix.clm.dto.model.policy;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A policy that was violated, with the facts of the components that violated it. Other server
 * properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyFact
{
  private String policyName;

  /**
   * Primitive, so a missing threat level reads as zero.
   */
  private int threatLevel;

  /**
   * Starts empty, so a fact without component facts gives an empty list.
   */
  private List<ComponentFact> componentFacts = new ArrayList<>();

  public String getPolicyName() {
    return policyName;
  }

  public int getThreatLevel() {
    return threatLevel;
  }

  /**
   * The live list, not a copy.
   */
  public List<ComponentFact> getComponentFacts() {
    return componentFacts;
  }
}
