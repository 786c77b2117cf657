/*
 * Walks a file tree recursively, including archive contents read through TrueZip `TFile`s. Each
 * directory goes to a visitor's `enterDirectory`/`leaveDirectory` pair, and each other node goes
 * to `visitFile`, along with its slash-joined path relative to the root. `walk` walks the root
 * only if it exists, its path starts with "container:", or `FileUtils.isIacFile` accepts it.
 * `doWalk` counts every node it reaches in `fileCount`, which `getFileCount` exposes. When a
 * directory's children look like a Docker image, they are sorted and walked under a
 * `DockerImageVisitor`. Layer blobs are copied to a temporary layer.tar, and a layer.tar that
 * lists no entries is rebuilt by untarring and re-tarring it with Commons Compress.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File walker.
 */
class FileWalker
{
    private Logger log = LoggerFactory.getLogger(FileWalker.class);

    /**
     * Instance state that limits the self-reference warning in `getChildren` to one log line per
     * walker, however many self-references are met.
     */
    private boolean shownSelfReferenceWarning = false;

    /**
     * Incremented once per `doWalk` call, so the root, directories and files are all counted,
     * while children that `getChildren` filters out are not.
     */
    private final AtomicInteger fileCount = new AtomicInteger();

    /**
     * Walk the given root-file.
     *
     * @param rootFile the path to the file to walk
     * @param visitor  the visitor
     * @throws IOException when unable to walk
     */
    public void walk(final File rootFile, final FileVisitor visitor) throws IOException
    {
        // Returns before `doWalk`, so a null visitor leaves `fileCount` unchanged.
        if (visitor == null)
        {
            log.debug("Returning without visit, FileVisitor is null for: {}", rootFile.getPath());
            return;
        }

        // A path that does not exist on disk is still walked when it is a container reference or
        // an IaC file; every branch starts with an empty relative path, so the root itself is
        // reported with currentDir "".
        if (rootFile.exists())
        {
            doWalk(rootFile, visitor, "");
        }
        else if (isNeuVectorContainerFile(rootFile))
        {
            log.debug("Scanning container file: {}", rootFile.getPath());

            doWalk(rootFile, visitor, "");
        }
        else if (FileUtils.isIacFile(rootFile))
        {
            log.debug("Scanning iac file: {}", rootFile.getPath());

            doWalk(rootFile, visitor, "");
        }
        else
        {
            log.debug("File {} does not exist or it is not a recognized target. Returning without scanning.", rootFile.getPath());
        }
    }

    private boolean isNeuVectorContainerFile(final File rootFile) {
        // The test looks only at the path string, for example "container:abc" is true whether or
        // not anything exists there.
        boolean isNeuVectorContainerFile = rootFile.getPath().startsWith("container:");
        log.debug("{} is a container file: {}.", rootFile.getPath(), isNeuVectorContainerFile);
        return isNeuVectorContainerFile;
    }

    /**
     * Built with the platform separator, for example "/blobs/sha256" on Unix, so it matches the
     * OCI blob directory in native paths.
     */
    private static final String BLOBS_SHA256_MARKER = File.separator + "blobs" + File.separator + "sha256";

    /**
     * Walk the given root-file.
     *
     * @param rootFile   the file to walk
     * @param visitor    the visitor
     * @param currentDir the current directory name
     * @throws IOException when unable to walk current directory
     */
    private void doWalk(final File rootFile, final FileVisitor visitor, final String currentDir) throws IOException
    {
        // Counted before any substitution below, so a layer blob replaced by a temporary directory
        // still counts once.
        fileCount.incrementAndGet();

        // Set only when a blob is recognised as a listed layer, and it forces the directory branch
        // for that blob.
        final boolean[] isOciDockerLayerFile = {false};

        File actualFile = rootFile;

        if (visitor instanceof DockerImageVisitor && actualFile.getPath().contains(BLOBS_SHA256_MARKER)) {
            final DockerImageVisitor dockerImageVisitor = (DockerImageVisitor) visitor;

            // The first path segment is dropped before the lookup; for example, currentDir
            // "blobs/sha256/abc" is looked up as "sha256/abc", and a value with no slash is looked
            // up whole because indexOf gives -1 and the substring starts at 0.
            if (dockerImageVisitor.dockerLayers.contains(currentDir.substring(currentDir.indexOf('/') + 1))) {
                isOciDockerLayerFile[0] = true;

                // A fresh directory under the default temp location, so each layer gets its own
                // layer.tar without name clashes.
                final Path tempDirectory = Files.createTempDirectory(null);

                final File untarredLayerFile = tempDirectory.resolve("layer.tar").toFile();

                // The blob's bytes are copied out and the walk continues on the temporary
                // directory, whose child is the copied layer.tar.
                new TFile(actualFile).cp(untarredLayerFile);

                actualFile = new TFile(tempDirectory.toFile());

                // Scheduled for JVM exit rather than deleted now, because the walk below still
                // reads the file.
                untarredLayerFile.deleteOnExit();
            }
        }

        // Applies only to a `DockerImageFileVisitor` on a layer.tar whose listing comes back
        // empty; the cast requires that `actualFile` is a `TFile` here.
        if (visitor instanceof DockerImageFileVisitor && actualFile.getPath().endsWith("layer.tar") && getChildren(actualFile).isEmpty()) {
            log.debug("Unable to read the files in layer.tar without extracting. Attempting to fix the file by extracting and compressing it again.");

            // unzipped and zipped again to tackle the TrueZip limitation to read files in layer.tar without extraction
            actualFile = untarAndTarFileAgain((TFile) actualFile);
        }

        if (actualFile.isDirectory() || isOciDockerLayerFile[0])
        {
            // A null child visitor means the children are skipped; once `enterDirectory` has
            // returned, `leaveDirectory` still runs in the finally block, even when a child's walk
            // throws.
            FileVisitor childVisitor = visitor.enterDirectory(actualFile, currentDir);

            try
            {
                if (childVisitor != null)
                {
                    List<File> children = getChildren(actualFile);

                    if (!children.isEmpty())
                    {
                        // For example, currentDir "a" and child "b" give "a/b", while children of
                        // the root get just their own name.
                        String basepath = currentDir.length() > 0 ? currentDir + '/' : "";

                        // The children are sorted before the wrapper is built, so the
                        // `DockerImageVisitor` sees the same list, in the same order, that the
                        // loop walks; the wrapper applies to this level and below only.
                        if (DockerUtils.isDockerImage(children))
                        {
                            children = DockerUtils.sortChildren(children);
                            childVisitor = new DockerImageVisitor(childVisitor, children);
                        }

                        for (final File child : children)
                        {
                            doWalk(child, childVisitor, basepath + child.getName());
                        }
                    }
                }
            }
            finally
            {
                visitor.leaveDirectory(actualFile, currentDir);
            }
        }
        else
        {
            // Anything not a directory, including a path that does not exist, reaches the visitor
            // as a file.
            visitor.visitFile(actualFile, currentDir);
        }
    }

    /**
     * Returns the children of the given file. An empty list is returned for any call where listFiles() would return
     * null or an empty array.
     *
     * @param actualFile the directory we want to get the children of
     * @return a list of all the children of the given directory excluding self-references and __MACOSX folders
     */
    private List<File> getChildren(final File actualFile)
    {
        // `listFiles` gives null for a non-directory or on an I/O error, and both cases collapse
        // to an empty list like an empty directory.
        File[] childrenCandidates = actualFile.listFiles();
        if (childrenCandidates == null || childrenCandidates.length <= 0)
        {
            return Collections.emptyList();
        }

        List<File> children = new ArrayList<>();
        for (File candidate : childrenCandidates)
        {
            // A child whose absolute path equals its parent's is dropped, since walking it would
            // recurse without end.
            if (candidate.getAbsolutePath().equals(actualFile.getAbsolutePath()))
            {
                if (!shownSelfReferenceWarning)
                {
                    log.warn("Located self-reference while scanning {}.  Typically caused by archives containing folders named C: or similar, some paths may be ignored.", candidate.getAbsolutePath());
                    shownSelfReferenceWarning = true;
                }
            }
            else
            {
                // Don't scan the __MACOSX "shadow" folders that Apple's Archive Utility adds to archive files
                if ("__MACOSX".equals(candidate.getName()))
                {
                    log.debug("Skipping bogus folder __MACOSX included by macOS Archive Utility in the archive file.");
                    continue;
                }

                children.add(candidate);
            }
        }

        return children;
    }

    int getFileCount() {
        return fileCount.get();
    }

    /**
     * Copies the raw tar bytes, using `toNonArchiveFile` rather than TrueZip's archive view, into
     * a temporary directory and extracts them there. It then writes a new layer.tar into a second
     * temporary directory and returns it as a `TFile`. The extraction directory is deleted, and
     * the new tar is scheduled for deletion at JVM exit.
     */
    private TFile untarAndTarFileAgain(final TFile actualFile) throws IOException {
        final Path sourceTempDirectory = Files.createTempDirectory(null);
        final File originalLayerTarFile = sourceTempDirectory.resolve("layer.tar").toFile();

        actualFile.toNonArchiveFile().cp(originalLayerTarFile);
        log.debug("Copied the layer.tar file to: {}", originalLayerTarFile);

        // untar the docker layer tar file
        untar(originalLayerTarFile.getPath(), sourceTempDirectory.toString());
        log.debug("Extracted the contents of the tar file to: {}", sourceTempDirectory);

        // Removed before re-tarring; otherwise `tarFolder` would pack the old layer.tar into the
        // new one alongside its extracted contents.
        Files.delete(originalLayerTarFile.toPath());

        final Path targetTempDirectory = Files.createTempDirectory(null);

        final String newTarFilePath = Paths.get(targetTempDirectory.toString(), "layer.tar").toString();

        // tar the extracted docker layer files again
        tarFolder(sourceTempDirectory.toString(), newTarFilePath);
        log.debug("Created a new compressed layer.tar file: {}", newTarFilePath);

        org.apache.commons.io.FileUtils.deleteDirectory(new File(sourceTempDirectory.toString()));
        log.debug("Cleaning up the temporary folder: {}", sourceTempDirectory);

        final TFile newTarFile = new TFile(newTarFilePath);
        new File(newTarFilePath).deleteOnExit();

        return newTarFile;
    }

    private void untar(final String tarFilePath, final String destDirPath) throws IOException {
        final File destDir = new File(destDirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        try (FileInputStream fis = new FileInputStream(tarFilePath);
             TarArchiveInputStream tis = new TarArchiveInputStream(fis)) {
            TarArchiveEntry entry;
            while ((entry = tis.getNextEntry()) != null) {
                File outputFile = new File(destDir, entry.getName());
                // skip entries that would be written outside of the destination folder
                if (!outputFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    log.warn("Skipping tar entry outside of the target folder: {}", entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    if (!outputFile.exists()) {
                        outputFile.mkdirs();
                    }
                } else {
                    // Parent directories are created here too, since a file entry can come before
                    // its directory entry, or the tar can have no directory entry at all.
                    File parent = outputFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    try (OutputStream os = Files.newOutputStream(outputFile.toPath())) {
                        // The tar stream yields only the current entry's bytes, so this copy stops
                        // at the entry's end.
                        copy(tis, os);
                    }
                }
            }
        }
    }

    private void tarFolder(String sourceFolderPath, String tarFilePath) throws IOException {
        File sourceFolder = new File(sourceFolderPath);
        if (!sourceFolder.exists()) {
            throw new IllegalArgumentException("Source folder does not exist: " + sourceFolderPath);
        }

        try (FileOutputStream fos = new FileOutputStream(tarFilePath);
                TarArchiveOutputStream taos = new TarArchiveOutputStream(fos)) {
            // POSIX mode stores names longer than the classic 100-character tar limit in PAX
            // headers instead of failing.
            taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // Each child of the temp directory is added with an empty prefix, so paths in the new
            // tar keep the original layout.
            for (File childFile : sourceFolder.listFiles()) {
                addFilesToTar(taos, childFile, "");
            }
        }
    }

    /**
     * Adds one file or directory tree to the tar under parent plus the file's name, and recurses
     * into directories with the entry name and the platform separator as the new prefix. A failed
     * header write or data copy is logged and the walk goes on.
     */
    @SuppressWarnings("Duplicates")
        private void addFilesToTar(final TarArchiveOutputStream taos, final File file, final String parent) throws IOException {
        String entryName = parent + file.getName();

        TarArchiveEntry entry = new TarArchiveEntry(file, entryName);

        try
        {
            taos.putArchiveEntry(entry);
        }
        catch (Exception e)
        {
            log.warn("Failed to scan: " + file.getPath(), e);
        }

        // Attributes are read after the header is written, and they decide whether data follows:
        // regular files copy content, directories recurse.
        BasicFileAttributes basicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

        if (basicFileAttributes.isRegularFile()) {
            try (FileInputStream fis = new FileInputStream(file))
            {
                try
                {
                    IOUtils.copy(fis, taos);
                    // Closed only after the copy succeeds, so each entry's data is finished before
                    // the next header.
                    taos.closeArchiveEntry();
                }
                catch (Exception copyException)
                {
                    log.warn("Failed to tar: " + file.toPath(), copyException);
                }
            }
        } else if (basicFileAttributes.isDirectory()) {
            // A directory entry carries no data, so it is closed before its children's entries are
            // written.
            taos.closeArchiveEntry();
            for (File childFile : file.listFiles()) {
                addFilesToTar(taos, childFile, entryName + File.separator);
            }
        }
    }

    private void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        // The loop ends when `read` returns -1 at the end of the stream, or 0.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
    }
}
