package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.io.XStreamFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Streams a scan to its XML file: the {@code <scan>} root with the summary and the configuration
 * first, then each top-level item as soon as it is complete. Items inside an open archive are
 * collected in its {@link DirectoryScanItem} and written when the outermost archive is closed.
 */
public class ScanWriter
    implements Closeable
{
  private final ObjectOutputStream out;

  private final Deque<DirectoryScanItem> openDirectories = new ArrayDeque<>();

  private final File moduleDirectory;

  private int itemCount;

  private int moduleCount;

  /**
   * @param scanFile the scan file; module scans go to the directory {@code <scanFile>-modules}
   */
  public ScanWriter(final File scanFile, final Scan scan) throws IOException {
    // The module directory is only created when the first module file is asked for.
    this.moduleDirectory = new File(scanFile.getPath() + "-modules");
    Writer writer = new OutputStreamWriter(Files.newOutputStream(scanFile.toPath()), StandardCharsets.UTF_8);
    // The declaration is written before the object stream opens so it heads the file and matches
    // the UTF-8 writer.
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    this.out = XStreamFactory.newInstance().createObjectOutputStream(writer, "scan");
    out.writeObject(scan.getSummary());
    out.writeObject(scan.getConfiguration());
  }

  public synchronized void openDirectoryScanItem(final DirectoryScanItem item, final File file) throws IOException {
    // Archives count as items too, at the moment they are opened.
    itemCount++;
    // A nested archive joins its parent's children; only the outermost one is ever written to the
    // stream.
    if (!openDirectories.isEmpty()) {
      openDirectories.peek().addItem(item);
    }
    openDirectories.push(item);
  }

  /**
   * Closes the innermost open archive item (the one of the given file, as the walk is depth-first).
   */
  public synchronized void closeDirectoryScanItem(final File file) throws IOException {
    // Calls must pair with openDirectoryScanItem; a close with nothing open makes pop throw
    // NoSuchElementException.
    DirectoryScanItem item = openDirectories.pop();
    if (openDirectories.isEmpty()) {
      out.writeObject(item);
    }
  }

  public synchronized void writeScanItem(final ScanItem item) throws IOException {
    itemCount++;
    if (openDirectories.isEmpty()) {
      out.writeObject(item);
    }
    else {
      openDirectories.peek().addItem(item);
    }
  }

  /**
   * @return the number of items written so far, those inside archives included
   */
  public synchronized int getItemCount() {
    return itemCount;
  }

  /**
   * @return a new file for a module scan, {@code module-<n>.xml} in the module directory
   */
  public synchronized File newModuleFile() throws IOException {
    // Does nothing when the directory already exists, so every call may make it.
    Files.createDirectories(moduleDirectory.toPath());
    // Pre-increment, so the first file is module-1.xml.
    return new File(moduleDirectory, "module-" + ++moduleCount + ".xml");
  }

  @Override
  public synchronized void close() throws IOException {
    // Archive items still open at this point are never written.
    out.close();
  }
}
