/*
 * Fills a scan summary with facts about the machine that runs the scan: the scanner driver and
 * version from a bundled properties resource, the OS name, the processor architecture, the host
 * name and addresses, and selected Java runtime properties. scan always runs the descriptor step
 * first. Each later step runs only when its configuration flag is true, and an unset flag counts
 * as true. Each step writes a typed summary field and a matching client-info entry. A missing
 * descriptor or an unresolvable host is logged and that step is skipped, so the summary can end up
 * partly filled.
 */
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ClientScanner
{

  private final Logger log;

  @Inject
  public ClientScanner() {
    this(LoggerFactory.getLogger(ClientScanner.class));
  }

  public ClientScanner(final Logger log) {
    this.log = log;
  }

  public void scan(final ClientScanRequest request) {
    com.telralix.insight.scan.model.ScanSummary summary = request.getScan().getSummary();
    ScanConfiguration config = request.getScan().getConfiguration();

    doScanner(summary);

    if (config.getBoolean(true, "operatingSystem")) {
      doOperatingSystem(summary);
    }

    if (config.getBoolean(true, "procArch")) {
      doProcessorArchitecture(summary);
    }

    if (config.getBoolean(true, "ipAddresses")) {
      doIpAddresses(summary);
    }

    if (config.getBoolean(true, "jreInfo")) {
      doJreInfo(summary);
    }

  }

  /**
   * Prefers the client descriptor and falls back to the scanner descriptor; returns null when
   * neither is on the classpath.
   */
  private InputStream getClientInfoDescriptor() {
    InputStream is = getClass().getResourceAsStream("/com/telralix/insight/client.properties");
    if (is == null) {
      is = getClass().getResourceAsStream("/com/telralix/insight/scan/scanner.properties");
    }
    return is;
  }

  private void doScanner(com.telralix.insight.scan.model.ScanSummary summary) {
    // A null resource is allowed in try-with-resources because Java skips closing it, so a missing
    // descriptor reaches the warning below without an exception.
    try (InputStream is = this.getClientInfoDescriptor()) {
      if (is == null) {
        this.log.warn("Could not locate client info descriptor");
        return;
      }

      Properties props = new Properties();
      props.load(is);

      summary.setScannerDriver(props.getProperty("driver"));
      summary.setScannerVersion(props.getProperty("version"));

      // The client-info copies are read back from the fields just set, so both views hold the same
      // values.
      summary.putClientInfo("insight.scannerDriver", summary.getScannerDriver());
      summary.putClientInfo("insight.scannerVersion", summary.getScannerVersion());
    }
    catch (IOException e) {
      this.log.warn("Could not read client info descriptor", e);
    }
  }

  private void doOperatingSystem(com.telralix.insight.scan.model.ScanSummary summary) {
    String name = System.getProperty("os.name");
    summary.setOperatingSystem(name);
    summary.putClientInfo("os.name", name);
  }

  private void doProcessorArchitecture(com.telralix.insight.scan.model.ScanSummary summary) {
    String arch = System.getProperty("os.arch");
    summary.setProcessorArchitecture(arch);
    summary.putClientInfo("os.arch", arch);
  }

  private void doIpAddresses(com.telralix.insight.scan.model.ScanSummary summary) {
    try {
      InetAddress local = InetAddress.getLocalHost();
      summary.setHostName(local.getHostName());
      summary.putClientInfo("network.hostName", summary.getHostName());
      StringBuilder buffer = new StringBuilder(128);
      // Only non-loopback addresses are kept, joined with commas and no trailing separator; two
      // addresses a and b give "a,b".
      for (InetAddress addr : InetAddress.getAllByName(local.getHostName())) {
        if (!addr.isLoopbackAddress()) {
          summary.addIpAddress(addr.getHostAddress());
          if (buffer.length() > 0) {
            buffer.append(",");
          }
          buffer.append(addr.getHostAddress());
        }
      }
      summary.putClientInfo("network.ipAddress", buffer.toString());
    }
    catch (UnknownHostException e) {
      // If getAllByName fails, the host name is already recorded but no network.ipAddress entry is
      // written.
      this.log.debug("Could not determine IP address of localhost", e);
    }
  }

  private void doJreInfo(com.telralix.insight.scan.model.ScanSummary summary) {
    // Works on a copy so that removing keys leaves the JVM's own properties alone. Keeps
    // java.version and the java.vm., java.vendor., java.specification. and java.runtime. families;
    // java.home, for example, is dropped.
    Properties props = new Properties();
    props.putAll(System.getProperties());
    for (Iterator<Object> it = props.keySet().iterator(); it.hasNext(); ) {
      String name = it.next().toString();
      if (!name.equals("java.version") && !name.startsWith("java.vm.") && !name.startsWith("java.vendor.")
          && !name.startsWith("java.specification.") && !name.startsWith("java.runtime.")) {
        it.remove();
      }
    }
    summary.putClientInfo(props);
  }

}
