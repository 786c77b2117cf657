package com.telralix.clm.dto.model.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Hygiene rating of a component's project. Only carried, never read here, so no property is modelled and
 * unknown ones are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HygieneRating
{
}
