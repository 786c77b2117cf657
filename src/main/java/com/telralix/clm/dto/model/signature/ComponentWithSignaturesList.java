/*
 * Jackson bean holding the list of ComponentWithSignatures, read and replaced through a getter and
 * setter.
 */
package com.telralix.clm.dto.model.signature;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Vulnerable components with the signatures of their vulnerable methods.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentWithSignaturesList
{
  /**
   * Empty by default, so an absent property reads as no components.
   */
  private List<ComponentWithSignatures> components = new ArrayList<>();

  public List<ComponentWithSignatures> getComponents() {
    return components;
  }

  public void setComponents(final List<ComponentWithSignatures> components) {
    this.components = components;
  }
}
