package com.telralix.clm.dto.model.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A notification the server sends to show to users. Other server properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductNotification
{
  private String id;

  private String message;

  public ProductNotification() {
    // for deserialization
  }

  public ProductNotification(final String id, final String message) {
    this.id = id;
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
