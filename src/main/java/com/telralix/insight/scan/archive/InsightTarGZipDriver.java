package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;

/**
 * Driver for gzip compressed tar archives, registered by {@link TFileUtils} in place of TrueZIP's own.
 */
class InsightTarGZipDriver
    extends TarGZipDriver
{
    /**
     * Adds nothing to TarGZipDriver; the pool provider is passed on unchanged.
     */
    public InsightTarGZipDriver( final IOPoolProvider ioPoolProvider )
    {
        super( ioPoolProvider );
    }
}
