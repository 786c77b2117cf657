package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.rof.ReadOnlyFile;

import java.io.IOException;

/**
 * Input shop of {@link InsightZipDriver}; opened by the driver, which then recovers lost entries.
 */
class ZipInputShop
    extends de.schlichtherle.truezip.fs.archive.zip.ZipInputShop
{
    public ZipInputShop( final ZipDriver driver,
                         final FsModel model,
                         final ReadOnlyFile rof )
        throws IOException
    {
        // Only passes its arguments on; the recovery of lost entries is done by the driver after
        // opening.
        super( driver, model, rof );
    }
}
