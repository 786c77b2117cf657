package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.socket.IOPoolProvider;

/**
 * Driver for bzip2 compressed tar archives, registered by {@link TFileUtils} in place of TrueZIP's own.
 */
class InsightTarBZip2Driver
    extends TarBZip2Driver
{
    public InsightTarBZip2Driver( final IOPoolProvider ioPoolProvider )
    {
        // Adds nothing to TarBZip2Driver; the pool provider is passed straight through.
        super( ioPoolProvider );
    }
}
