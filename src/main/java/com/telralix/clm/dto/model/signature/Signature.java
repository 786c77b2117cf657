/*
 * Jackson bean pairing an anchor string with one FunctionSignature; ComponentWithSignatures holds
 * a list of these.
 */
package com.telralix.clm.dto.model.signature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A vulnerable method, with the anchor that ties it to its vulnerability.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Signature
{
  private String anchor;

  /**
   * Null until set, as when the JSON lacks it; check it before reading its descriptor.
   */
  private FunctionSignature functionSignature;

  public String getAnchor() {
    return anchor;
  }

  public void setAnchor(final String anchor) {
    this.anchor = anchor;
  }

  public FunctionSignature getFunctionSignature() {
    return functionSignature;
  }

  public void setFunctionSignature(final FunctionSignature functionSignature) {
    this.functionSignature = functionSignature;
  }
}
