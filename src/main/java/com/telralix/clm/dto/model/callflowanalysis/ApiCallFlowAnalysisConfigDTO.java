package com.telralix.clm.dto.model.callflowanalysis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Call-flow analysis settings sent by the server; a null member leaves the local setting alone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiCallFlowAnalysisConfigDTO
{
  public Algorithm algorithm;

  public Integer threadCount;

  /**
   * Call-graph algorithms; the name is what the scanner's algorithm setting accepts.
   */
  public enum Algorithm
  {
    CHA,
    RTA,
    RTA_PLUS;

    public String getName() {
      // Same as name(), so renaming a constant changes the value the scanner receives.
      return name();
    }
  }
}
