package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.archive.zip.OptionOutputSocket;
import de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriverEntry;
import de.schlichtherle.truezip.socket.IOPoolProvider;
import de.schlichtherle.truezip.socket.OutputShop;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Self-extracting archive driver based on the ZIP format.
 * Unlike ZIP, this class does not support the creation or modification of
 * archive files, but does support access to the contents of existing archive
 * files.
 */
class InsightReadOnlySfxDriver
    extends InsightZipDriver
{

    /**
     * Uses the SFX charset rather than the zip default.
     */
    public InsightReadOnlySfxDriver( final IOPoolProvider iOPoolService )
    {
        super( iOPoolService, ReadOnlySfxDriver.SFX_CHARSET );
    }

    /** This driver always prepends a preamble. */
    @Override
    public final boolean getPreambled()
    {
        // Self-extracting archives start with executable code, so the zip data is always preceded
        // by a preamble.
        return true;
    }

    /**
     * @throws FileNotFoundException Because this driver does not support the
     *         creation, writing or modification of archives.
     */
    @Override
    protected OutputShop<ZipDriverEntry> newOutputShop(
        FsModel model,
        OptionOutputSocket output,
        de.schlichtherle.truezip.fs.archive.zip.ZipInputShop source )
        throws IOException
    {
        // FileNotFoundException is thrown instead of UnsupportedOperationException so the failure
        // surfaces as an IOException to callers.
        throw new FileNotFoundException(
            "Driver class does not support creating or modifying SFX archives");
    }
}
