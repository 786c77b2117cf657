package com.telralix.clm.dto.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A policy constraint that a component met. Other server properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConstraintFact
{
  private String constraintId;

  private String constraintName;

  public ConstraintFact() {
    // for deserialization
  }

  public ConstraintFact(final String constraintId, final String constraintName) {
    this.constraintId = constraintId;
    this.constraintName = constraintName;
  }

  public String getConstraintId() {
    return constraintId;
  }

  public String getConstraintName() {
    return constraintName;
  }

  @Override
  public String toString() {
    return "Constraint(" + constraintName + ")";
  }
}
