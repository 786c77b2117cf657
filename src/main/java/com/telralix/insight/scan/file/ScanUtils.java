/*
 * Static helpers for the scan: they unmount archive files from the TrueZIP virtual file system,
 * count and log scan errors while flagging the affected item, fill a ScanItem with the hashes
 * produced by a Digester plus SHA-256 and SHA-512 of the same bytes, and turn an absolute file
 * into a '/'-separated path relative to a base directory. The methods share no state. setHash
 * reads the file once, with both standard digests layered as streams under the Digester so that
 * they see only the bytes it reads.
 */
package com.telralix.insight.scan.file;

import com.telralix.data.commons.ai.utils.AiModelUtils;
import com.telralix.insight.scan.archive.TFileUtils;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.util.HashUtils;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.zip.ZipCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

class ScanUtils {
    /**
     * Only archive files are unmounted. An IOException is logged as a warning, with full detail at
     * debug level, and is not rethrown, so the caller goes on; path is used only in the log text.
     */
    public static void unmount(TFile file, Logger log, String path) {
        if (file.isArchive()) {
            try {
                TVFS.umount(file);
            } catch (IOException e) {
                log.warn("Failed to unmount {}: {}", path, e.getMessage());
                log.debug("Errors details", e);
            }
        }
    }

    /**
     * Every call increments the shared error counter, whatever the exception. item may be null,
     * and then only counting and logging happen.
     */
    public static void handleError(Stats stats, Exception e, ScanItem item, String path, Logger log) {
        stats.errorCount.incrementAndGet();
        if (isCryptoError(e)) {
            log.warn("Skipping encrypted file {}", path);
            log.debug("Error details:", e);
        }
        else {
            log.error(e.getMessage());
            log.error("Error details:", e);
        }
        if (item != null) {
            item.setHasError();
        }
    }

    /**
     * Walks the cause chain outward from ex and returns true at the first ZipCryptoException, or
     * false once getCause() gives null.
     */
    private static boolean isCryptoError(final Exception ex) {
        Throwable e = ex;
        while (e != null) {
            if (e instanceof ZipCryptoException) {
                return true;
            }
            e = e.getCause();
        }
        return false;
    }

    public static void setHash(ScanItem item, TFile file, Digester digester, Config config) throws Exception {
        try (final InputStream is = TFileUtils.openInputStream(file)) {
            MessageDigest sha256MessageDigest = MessageDigest.getInstance("SHA-256");
            DigestInputStream sha256is = new DigestInputStream(is, sha256MessageDigest);
            MessageDigest sha512MessageDigest = MessageDigest.getInstance("SHA-512");
            // The SHA-512 stream wraps the SHA-256 stream, so each read by the Digester updates
            // both digests, and neither covers bytes the Digester did not read.
            DigestInputStream sha512is = new DigestInputStream(sha256is, sha512MessageDigest);
            Map<HashType, IMatchable> map = digester.digest(sha512is, file.getName(), config.hashTypes);
            // A hash type missing from the map leaves the matching item field null, since both
            // converters map null to null.
            String sha1 = toHexString(map.get(HashType.CONTENT));
            item.setSha1(sha1);
            item.setSha1JA001(toHexString(map.get(HashType.BYTECODE)));
            item.setSha1JB001(toHexString(map.get(HashType.SIGNATURE)));
            item.setSha1JC001(toHexString(map.get(HashType.NOPKG_BYTECODE)));
            item.setSha1JD001(toHexString(map.get(HashType.NOPKG_SIGNATURE)));
            item.setSha1KA001(toHexString(map.get(HashType.TYPE)));
            item.setSha1KB001(toHexStrings(map.get(HashType.FIELD)));
            item.setSha1KC001(toHexStrings(map.get(HashType.METHOD_SIGNATURE)));
            item.setSha1KD001(toHexStrings(map.get(HashType.METHOD)));
            item.setSha1LA001(toHexString(map.get(HashType.NOPKG_TYPE)));
            item.setSha1LB001(toHexStrings(map.get(HashType.NOPKG_FIELD)));
            item.setSha1LC001(toHexStrings(map.get(HashType.NOPKG_METHOD_SIGNATURE)));
            item.setSha1LD001(toHexStrings(map.get(HashType.NOPKG_METHOD)));
            item.setSha512(HashUtils.toHex(sha512MessageDigest.digest()));
            // SHA-256 is always computed while reading, but it is stored only when the config asks
            // for it or the file name matches a known AI model weight file.
            if (config.includeSha256 || isPotentialAIModelFile(file)) {
                item.setSha256(HashUtils.toHex(sha256MessageDigest.digest()));
            }
            if (isPotentialAIModelFile(file)) {
                item.setAIModel(true);
            }
        }
    }

    private static boolean isPotentialAIModelFile(final TFile file) {
        return AiModelUtils.isKnownAiModelWeightFile(file.getName());
    }

    /**
     * Assumes any non-null IMatchable for these single-valued types is a Hash; another
     * implementation would throw ClassCastException.
     */
    private static String toHexString(IMatchable hashable) {
        return (hashable != null) ? ((Hash)hashable).toHexString() : null;
    }

    /**
     * Returns null rather than an empty array when hashable is null or holds no hashes; otherwise
     * the array follows the collection's iteration order.
     */
    private static String[] toHexStrings(IMatchable hashable) {
        String[] list = null;
        if (hashable != null) {
            Collection<Hash> hashes = hashable.getHashes();
            if (!hashes.isEmpty()) {
                list = new String[hashes.size()];
                int i = 0;
                for (final Hash hash : hashes) {
                    list[i++] = hash.toHexString();
                }
            }
        }
        return list;
    }

    /**
     * Compute the relative path from the 'baseDir' to the 'file'.
     *
     * @param file the file
     * @param baseDir the directory containing the file
     * @return a string representing the relative path from 'baseDir' to 'file', the path of 'file' itself
     *         if 'baseDir' is null or 'file' is not absolute, or null if 'baseDir' cannot be a parent of 'file'
     */
    public static String getRelativePath(final File file, File baseDir) {
        if (file == null) {
            return null;
        }

        if (baseDir == null || !file.isAbsolute()) {
            return file.getPath();
        }

        // A relative baseDir is resolved against the working directory so that it can be compared
        // with the absolute ancestors of file.
        baseDir = baseDir.isAbsolute() ? baseDir : baseDir.getAbsoluteFile();
        String path = "";
        // Climbs from file toward the root, prepending each name: for file /a/b/c.txt and baseDir
        // /a, path becomes "c.txt", then "b/c.txt", and f reaches /a, so "b/c.txt" is returned. If
        // file equals baseDir, the result is the empty string. File.equals compares path names, so
        // ".." segments are not resolved.
        for (File f = file.getAbsoluteFile();;) {
            if (baseDir.equals(f)) {
                return path;
            }
            String root = f.getName();
            f = f.getParentFile();
            // Reaching the root without meeting baseDir yields null.
            if (f == null) {
                return null;
            }
            if (path.isEmpty()) {
                path = root;
            }
            else {
                path = root + '/' + path;
            }
        }
    }
}
