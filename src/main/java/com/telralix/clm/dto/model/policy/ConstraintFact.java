package com.telralix.clm.dto.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A policy constraint that a component met. Other server properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConstraintFact
{
  private String constraintName;

  public String getConstraintName() {
    return constraintName;
  }

  @Override
  public String toString() {
    // Reads Constraint(x), or Constraint(null) when no name was sent.
    return "Constraint(" + constraintName + ")";
  }
}
