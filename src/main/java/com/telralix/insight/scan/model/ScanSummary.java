/*
 * Holds facts about the client that took a scan: scanner, operating system, host, IP addresses and
 * client info. Plain fields are set and read one at a time. IP addresses build up in a list, and
 * client info builds up in a Properties map that can be filled key by key or merged from another
 * Properties.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Facts about the client that took the scan: scanner, operating system, host and JRE.
 */
public class ScanSummary
{
  private String scannerDriver;

  private String scannerVersion;

  private String operatingSystem;

  private String processorArchitecture;

  private String hostName;

  /**
   * Addresses are appended in call order, and duplicates are kept.
   */
  private List<String> ipAddresses = new ArrayList<>();

  /**
   * Starts empty and with no defaults, so each entry comes from one of the putClientInfo methods.
   */
  private Properties clientInfo = new Properties();

  public String getScannerDriver() {
    return scannerDriver;
  }

  public void setScannerDriver(final String scannerDriver) {
    this.scannerDriver = scannerDriver;
  }

  public String getScannerVersion() {
    return scannerVersion;
  }

  public void setScannerVersion(final String scannerVersion) {
    this.scannerVersion = scannerVersion;
  }

  public void setOperatingSystem(final String operatingSystem) {
    this.operatingSystem = operatingSystem;
  }

  public void setProcessorArchitecture(final String processorArchitecture) {
    this.processorArchitecture = processorArchitecture;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(final String hostName) {
    this.hostName = hostName;
  }

  public void addIpAddress(final String ipAddress) {
    ipAddresses.add(ipAddress);
  }

  /**
   * A null value removes the key, since {@link Properties} cannot hold null.
   */
  public void putClientInfo(final String key, final String value) {
    if (value == null) {
      clientInfo.remove(key);
    }
    else {
      clientInfo.setProperty(key, value);
    }
  }

  public void putClientInfo(final Properties properties) {
    // Only entries stored in the given instance are copied, because entrySet leaves out the
    // defaults of a Properties. Matching keys are overwritten and other existing keys stay, so
    // this merges rather than replaces.
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      clientInfo.put(entry.getKey(), entry.getValue());
    }
  }
}
