package com.telralix.insight.scan.cli;

import com.telralix.insight.brain.client.RestClientFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command line start: scans files, folders and archives into a scan file.
 *
 * <pre>
 * scan [-o scan.xml] [-c scan.properties] TARGET...
 * scan -s SERVER_URL -u USER:PASSWORD -a APPLICATION_ID -t STAGE [-o scan.xml] [-c scan.properties] TARGET...
 * </pre>
 * With a server, the scan is evaluated against the application's policy at the stage ({@link PolicyEvaluator};
 * exit status 3 when the stage is unknown or the server can't be reached or refuses the login).
 *
 * Exit status 0 when the scan file was written, 1 when it was written but some files could not be
 * scanned, 2 on a usage error.
 */
public class ScanMain
{
  private static final String USAGE = "usage: scan [-s SERVER_URL -u USER:PASSWORD -a APPLICATION_ID -t STAGE] [-o SCAN_FILE] [-c SCAN_PROPERTIES] TARGET...";

  public static void main(final String[] args) throws IOException {
    List<File> targets = new ArrayList<>();
    File scanFile = new File("scan.xml");
    File configFile = null;
    Map<String, String> server = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      if ("-o".equals(args[i]) && i + 1 < args.length) {
        scanFile = new File(args[++i]);
      }
      else if ("-c".equals(args[i]) && i + 1 < args.length) {
        configFile = new File(args[++i]);
      }
      else if (args[i].matches("-[suat]") && i + 1 < args.length) {
        server.put(args[i], args[++i]);
      }
      else if (args[i].startsWith("-")) {
        targets.clear();
        break;
      }
      else {
        targets.add(new File(args[i]));
      }
    }
    if (targets.isEmpty() || !server.isEmpty() && server.size() < 4) {
      System.err.println(USAGE);
      System.exit(2);
    }
    if (!server.isEmpty()) {
      String[] user = server.get("-u").split(":", 2);
      System.exit(new DefaultPolicyEvaluator(new Scanner(), new RestClientFactory()).evaluate(URI.create(server.get("-s")),
          user[0], user.length > 1 ? user[1] : "", server.get("-a"), server.get("-t"), targets, scanFile, configFile, System.out));
    }
    CliScanResult result = new Scanner().scan(targets, scanFile, configFile, null, System.out);
    System.exit(result.hasScanningErrors() ? 1 : 0);
  }
}
