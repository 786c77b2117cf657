package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency of a scan item, written as {@code <dep>}, with its own dependencies inside.
 */
public class Dependency
{
  private String id;

  /**
   * Boxed, so an unset value (null) differs from false.
   */
  private Boolean direct;

  private List<Dependency> dependencies = new ArrayList<>();
}
