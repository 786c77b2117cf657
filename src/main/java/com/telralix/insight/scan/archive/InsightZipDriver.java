/*
 * Adjusts TrueZIP's ZipDriver for read-mostly scanning. Controllers are returned undecorated and
 * no crypto parameters are supplied. Each archive that is opened for input also goes through
 * recoverLostEntries. A failure during recovery is logged instead of thrown, so the archive stays
 * usable with the entries already read.
 */
package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.FsController;
import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriverEntry;
import de.schlichtherle.truezip.rof.ReadOnlyFile;
import de.schlichtherle.truezip.socket.IOPoolProvider;
import de.schlichtherle.truezip.socket.InputShop;
import de.schlichtherle.truezip.zip.ZipCryptoParameters;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

class InsightZipDriver
    extends ZipDriver
{

    /**
     * The ZipDriver class name serves as both logger name and resource bundle name, so the message
     * keys below are looked up in that bundle.
     */
    private static final Logger logger = Logger.getLogger(
        ZipDriver.class.getName(),
        ZipDriver.class.getName() );

    public InsightZipDriver( final IOPoolProvider ioPoolProvider )
    {
        super( ioPoolProvider );
    }

    protected InsightZipDriver( final IOPoolProvider ioPoolProvider,
                                final Charset charset )
    {
        super( ioPoolProvider, charset );
    }

    @Override
    public <M extends FsModel> FsController<M> decorate( FsController<M> controller )
    {
        // The controller passes through unchanged, so no extra layer wraps it.
        return controller;
    }

    @Override
    protected ZipCryptoParameters zipCryptoParameters( FsModel model, Charset charset )
    {
        // Null offers no parameters for encrypted entries.
        return null;
    }

    @Override
    protected InputShop<ZipDriverEntry> newInputShop( FsModel model, ReadOnlyFile rof )
        throws IOException
    {
        ZipInputShop in = new ZipInputShop( this, model, rof );
        try
        {
            in.recoverLostEntries();
        }
        catch ( IOException ex )
        {
            // The warning carries the mount point and the postamble length; the stack trace is
            // logged only at FINE level.
            logger.log(
                Level.WARNING,
                "junkInTheTrunk.warning",
                new Object[] {
                    mountPointUri( model ),
                    in.getPostambleLength(),
                } );
            logger.log( Level.FINE, "junkInTheTrunk.fine", ex );
        }
        return in;
    }

}
