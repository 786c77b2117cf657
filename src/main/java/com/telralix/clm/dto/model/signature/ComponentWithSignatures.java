/*
 * Jackson bean binding one package URL to a list of signatures through its getters and setters;
 * unknown JSON properties are skipped.
 */
package com.telralix.clm.dto.model.signature;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One component (by package URL) and the signatures of its vulnerable methods.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentWithSignatures
{
  private String packageUrl;

  /**
   * Starts empty so an absent property reads as no signatures; setSignatures can still store null.
   */
  private List<Signature> signatures = new ArrayList<>();

  public String getPackageUrl() {
    return packageUrl;
  }

  public void setPackageUrl(final String packageUrl) {
    this.packageUrl = packageUrl;
  }

  public List<Signature> getSignatures() {
    return signatures;
  }

  public void setSignatures(final List<Signature> signatures) {
    this.signatures = signatures;
  }
}
