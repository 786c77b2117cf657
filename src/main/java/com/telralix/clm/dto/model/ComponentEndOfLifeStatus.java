package com.telralix.clm.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * End-of-life status of a component as sent by the server. Only carried, never read here, so no
 * property is modelled and unknown ones are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentEndOfLifeStatus
{
}
