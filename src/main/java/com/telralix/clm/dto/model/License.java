package com.telralix.clm.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A license declared for or observed in a component. Other server properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class License
{
  public String licenseId;

  public String licenseName;

  @Override
  public String toString() {
    return licenseId;
  }
}
