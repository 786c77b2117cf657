package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.archive.tar.TarXZDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;

/**
 * Driver for xz compressed tar archives, registered by {@link TFileUtils} in place of TrueZIP's own.
 */
class InsightTarXZDriver
    extends TarXZDriver
{
    /**
     * Adds nothing to TarXZDriver; the pool provider is passed on unchanged.
     */
    public InsightTarXZDriver( final IOPoolProvider ioPoolProvider )
    {
        super( ioPoolProvider );
    }
}
