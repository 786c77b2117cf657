/*
 * Reads package.json files through TrueZip streams as UTF-8 and maps them with Gson onto
 * `JavascriptScannerResult`. `process` round-trips a given file to a JSON string and turns any
 * failure into a `RuntimeException`. `readPackageJsonGivenSibling` finds the package.json in a
 * file's parent directory and returns null instead of throwing when that file is missing, rejected
 * by the caller's filter, or unreadable.
 */
package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to provide logic for processing and reading package.json files.
 */
public class JavascriptPackageJsonProcessor
{
    private final Logger log = LoggerFactory.getLogger(JavascriptPackageJsonProcessor.class);

    /**
     * Gather the information from the javascript package.json file.
     */
    public String process(final TFile packageJson)
    {
        log.debug("Processing package.json file: {}", packageJson.getAbsolutePath());

        try (Reader reader = new InputStreamReader(new TFileInputStream(packageJson), StandardCharsets.UTF_8))
        {
            Gson gson = new Gson();

            // Only fields that `JavascriptScannerResult` maps survive the round trip; for an empty
            // file, Gson gives null here and `toJson` then returns the string "null".
            final JavascriptScannerResult javascriptScannerResult = gson.fromJson(reader, JavascriptScannerResult.class);

            return gson.toJson(javascriptScannerResult);
        }
        catch (Exception exception)
        {
            log.error("Failed to process package.json file: {}", packageJson.getAbsolutePath());

            // The original exception is kept as the cause, so callers see a single unchecked type
            // for I/O and parse failures alike.
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * Gather the information from the package.json file next to the given sibling file.
     */
    public JavascriptScannerResult readPackageJsonGivenSibling(final TFile sibling, final Function<File, Boolean> shouldScanFile)
    {
        TFile parent = sibling.getParentFile();

        if (parent == null) {
            return null;
        }

        // Joined with '/', so it also addresses entries inside archives, for example "app.zip/lib"
        // gives "app.zip/lib/package.json".
        TFile packageJson = new TFile(parent.getPath() + "/package.json");

        if (!packageJson.isFile()) {
            return null;
        }

        // The caller's filter runs only after the file is known to exist.
        final boolean shouldScan = shouldScanFile.apply(packageJson);

        if (!shouldScan) {
            return null;
        }

        try (Reader reader = new InputStreamReader(new TFileInputStream(packageJson), StandardCharsets.UTF_8)){
            return new Gson().fromJson(reader, JavascriptScannerResult.class);
        }
        catch (IOException | JsonParseException e) {
            log.debug("Error reading from: {}", packageJson.getPath(), e);
            return null;
        }
    }
}
