package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;

/**
 * Driver for tar archives, registered by {@link TFileUtils} in place of TrueZIP's own.
 */
class InsightTarDriver
    extends TarDriver
{
    /**
     * Adds nothing to TarDriver; the pool provider is passed on unchanged.
     */
    public InsightTarDriver( final IOPoolProvider ioPoolProvider )
    {
        super( ioPoolProvider );
    }
}
