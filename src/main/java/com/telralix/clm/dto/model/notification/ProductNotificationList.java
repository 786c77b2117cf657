/*
 * Wraps a list of product notifications and substitutes an empty list for null on read, so callers
 * can iterate without a check.
 */
package com.telralix.clm.dto.model.notification;

import java.util.Collections;
import java.util.List;

public class ProductNotificationList {

  private List<ProductNotification> productNotifications;

  public ProductNotificationList() {

  }

  public ProductNotificationList(final List<ProductNotification> productNotifications) {
    setProductNotifications(productNotifications);
  }

  public List<ProductNotification> getProductNotifications() {
    // The list from Collections.emptyList cannot be modified, whereas a list that was set is
    // returned as the same object.
    if (productNotifications == null) {
      return Collections.emptyList();
    }
    return productNotifications;
  }

  public void setProductNotifications(final List<ProductNotification> productNotifications) {
    this.productNotifications = productNotifications;
  }
}
