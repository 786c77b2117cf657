/*
 * Scan result that keeps the scan file and third-party content flag in the parent class, and adds
 * a flag for whether scanning hit errors.
 */
package com.telralix.insight.scan.cli;

import com.telralix.insight.scan.model.ClientScanResult;

import java.io.File;

public class CliScanResult
        extends ClientScanResult {
    private final boolean hasScanningErrors;

    public CliScanResult(final File scanFile,
                         final boolean hasThirdPartyScanContent,
                         final boolean hasScanningErrors) {
        super(scanFile, hasThirdPartyScanContent);
        this.hasScanningErrors = hasScanningErrors;
    }

    public boolean hasScanningErrors() {
        return hasScanningErrors;
    }
}
