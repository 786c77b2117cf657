package com.telralix.clm.dto.model.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification the server sends to show to users. Only carried, never read here, so no property
 * is modelled and unknown ones are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductNotification
{
}
