package com.telralix.clm.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A license declared for or observed in a component. Only carried, never read here, so no
 * property is modelled and unknown ones are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class License
{
}
