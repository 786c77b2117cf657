/*
 * Records one component's policy facts: its identifier and hash, the constraint facts gathered for
 * it, the paths where it was found, and a display name. Constraint facts and paths only grow
 * through the add methods. Both getters return read-only views, and an empty list is returned when
 * no constraint fact was added.
 */
package com.telralix.clm.dto.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.telralix.clm.dto.model.component.ComponentDisplayName;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComponentFact {

  private ComponentIdentifier componentIdentifier;

  private String hash;

  private List<ConstraintFact> constraintFacts;

  /**
   * Starts as an empty list, unlike constraintFacts, so getPathnames needs no null check.
   */
  private List<String> pathnames = new ArrayList<>();

  private ComponentDisplayName displayName;

  public ComponentFact() {
    // default constructor for Json deserialization needs
  }

  public ComponentFact(final ComponentIdentifier componentIdentifier, final String hash) {
    this.componentIdentifier = componentIdentifier;
    this.hash = hash;
  }

  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  public String getHash() {
    return hash;
  }

  public ComponentDisplayName getDisplayName() {
    return displayName;
  }

  public List<ConstraintFact> getConstraintFacts() {
    return constraintFacts != null ? Collections.unmodifiableList(constraintFacts) : Collections.emptyList();
  }

  public List<String> getPathnames() {
    return Collections.unmodifiableList(pathnames);
  }

  public void addConstraintFact(final ConstraintFact constraintFact) {
    if (constraintFacts == null) {
      constraintFacts = new ArrayList<>();
    }
    constraintFacts.add(constraintFact);
  }

  /**
   * Skips a null or empty argument and any null or blank entry. Kept entries are stored untrimmed,
   * so [" a.jar", "  ", null] adds only " a.jar".
   */
  public void addPathnames(final List<String> paths) {
    if (paths == null || paths.isEmpty()) {
      return;
    }
    for (final String pathname : paths) {
      if (pathname != null && !pathname.trim().isEmpty()) {
        pathnames.add(pathname);
      }
    }
  }

  public void setDisplayName(final ComponentDisplayName displayName) {
    this.displayName = displayName;
  }

  /**
   * The hash doubles as the component id; JsonIgnore keeps this derived value out of JSON output.
   */
  @JsonIgnore
  public String getComponentId() {
    return hash;
  }

  @Override
  public String toString() {
    // Prints the raw constraintFacts field, which shows as null when none were added.
    return "\n Component(displayName=" + displayName + ", hash=" + hash + ") " + constraintFacts;
  }
}
