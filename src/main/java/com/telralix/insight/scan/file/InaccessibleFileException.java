package com.telralix.insight.scan.file;

import java.io.IOException;

/**
 * A file that names an archive but cannot be opened.
 */
public class InaccessibleFileException
    extends IOException
{
  public InaccessibleFileException(final String path, final IOException cause) {
    // The message names the path and the cause's message, and the cause is kept.
    super("Cannot access " + path + ": " + cause.getMessage(), cause);
  }
}
