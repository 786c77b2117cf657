package com.telralix.insight.scan.model;

/**
 * The repository a scan was taken of, written as {@code <repository>}.
 */
public class Repository
{
  /**
   * All fields are plain data; any of them may be null.
   */
  private String manager;

  private String id;

  private String name;

  private String format;

  private String proxyUrl;
}
