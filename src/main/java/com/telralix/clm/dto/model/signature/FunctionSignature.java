/*
 * Jackson bean carrying a method's descriptor and its parameters as two plain strings set through
 * setters.
 */
package com.telralix.clm.dto.model.signature;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A method named as {@code owner/Class.method(descriptor)}, e.g.
 * {@code org/example/Parser.parse(Ljava/lang/String;)V}, with its parameters as text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionSignature
{
  /**
   * Held as one string; nothing here splits it into owner, class, method and descriptor.
   */
  private String functionDescriptor;

  /**
   * Free text, with no format checked here.
   */
  private String functionParameters;

  public String getFunctionDescriptor() {
    return functionDescriptor;
  }

  public void setFunctionDescriptor(final String functionDescriptor) {
    this.functionDescriptor = functionDescriptor;
  }

  public String getFunctionParameters() {
    return functionParameters;
  }

  public void setFunctionParameters(final String functionParameters) {
    this.functionParameters = functionParameters;
  }
}
