/*
 * Helpers around TrueZIP files: reading an archive's stored bytes and size, building an archive
 * detector with custom drivers, and formatting driver errors. getArchiveDetector starts from the
 * drivers the library locates and swaps each ZIP, JAR, SFX and TAR-family driver for its Insight
 * variant. It then adds fixed extra extensions and finally the caller's mappings, each later
 * registration overriding earlier ones for the same scheme.
 */
package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarXZDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.OdfDriver;
import de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.fs.sl.FsDriverLocator;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Some {@link TFile} methods.
 *
 */
public class TFileUtils
{
    /**
     * Driver kinds an extension can be mapped to; SupportedArchiveTypes uses the lower-cased names
     * as configuration keys.
     */
    public enum Driver
    {
        ZIP, JAR, TAR, TGZ, TBZ, TXZ;
    }

    /**
     * Measures the file as stored rather than as an archive's contents; a file outside any archive
     * is measured on disk.
     */
    public static long dataLength( TFile file )
    {
        TFile parent = file.getEnclArchive();
        if ( parent == null )
        {
            return new File( file.getPath() ).length();
        }
        // push the file up to its nearest file-system
        TFile innerArchive = file.getInnerArchive();
        if ( null != innerArchive )
        {
            // Re-creating the file with TArchiveDetector.NULL stops TrueZIP from mounting it as an
            // archive, so the length is that of its stored entry.
            return new TFile( file.getParentFile(), file.getName(), TArchiveDetector.NULL ).length();
        }
        return file.getFile().length();
    }

    /**
     * An archive is opened as raw bytes: a top-level archive is read straight from disk, a nested
     * one through its enclosing archive with detection turned off. A non-archive is read through
     * TFileInputStream, which follows any enclosing archives.
     */
    public static InputStream openInputStream( TFile file )
        throws IOException
    {
        if ( file.isArchive() )
        {
            // same as in dataLength()
            TFile parent = file.getEnclArchive();
            if ( parent == null )
            {
                return new FileInputStream( file );
            }
            return new TFileInputStream( new TFile(
                file.getParentFile(),
                file.getName(),
                TArchiveDetector.NULL ) );
        }
        return new TFileInputStream( file );
    }

    public static TArchiveDetector getArchiveDetector(
        final Map<Driver, String> driverMappings,
        final Collection<String> badExtensions )
    {
        // copy default driver map to be able to override existing instances
       final Map<FsScheme, FsDriver> drivers = new HashMap<FsScheme, FsDriver>( FsDriverLocator.SINGLETON.get() );

        // replace default driver for which we have a custom variant
        final FsDriver zipDriver = new InsightZipDriver( IOPoolLocator.SINGLETON );
        // One instance of each variant is shared by every scheme mapped to it.
        final FsDriver jarDriver = new InsightJarDriver( IOPoolLocator.SINGLETON );
        final FsDriver sfxDriver = new InsightReadOnlySfxDriver( IOPoolLocator.SINGLETON );
        final FsDriver tarDriver = new InsightTarDriver( IOPoolLocator.SINGLETON );
        final FsDriver tarBZip2Driver = new InsightTarBZip2Driver( IOPoolLocator.SINGLETON );
        final FsDriver tarGZipDriver = new InsightTarGZipDriver( IOPoolLocator.SINGLETON );
        final FsDriver tarXZDriver = new InsightTarXZDriver( IOPoolLocator.SINGLETON );
        for ( Iterator<Map.Entry<FsScheme, FsDriver>> iterator = drivers.entrySet().iterator();
             iterator.hasNext(); /*empty*/ )
        {
            final Map.Entry<FsScheme, FsDriver> entry = iterator.next();

            // Order matters because instanceof also matches subclasses: a driver type must be
            // tested before any supertype, or it would receive the supertype's replacement.
            if ( entry.getValue() instanceof OdfDriver )
            {
                // we do not do inspections of OpenOffice beasts, skip it
                iterator.remove();
            }
            else if ( entry.getValue() instanceof JarDriver )
            {
                // we need JarDriver or our manifest's stuff
                entry.setValue( jarDriver );
            }
            else if ( entry.getValue() instanceof ReadOnlySfxDriver )
            {
                // replace with our variant
                entry.setValue( sfxDriver );
            }
            else if ( entry.getValue() instanceof ZipDriver )
            {
                // we need our variant of ZipDriver
                entry.setValue( zipDriver );
            }
            else if ( entry.getValue() instanceof TarBZip2Driver )
            {
                // replace with our variant
                entry.setValue( tarBZip2Driver );
            }
            else if ( entry.getValue() instanceof TarGZipDriver )
            {
                // replace with our variant
                entry.setValue( tarGZipDriver );
            }
            else if ( entry.getValue() instanceof TarXZDriver )
            {
                // replace with our variant
                entry.setValue( tarXZDriver );
            }
            else if ( entry.getValue() instanceof TarDriver )
            {
                // replace with our variant
                entry.setValue( tarDriver );
            }
        }

        // register proper driver for custom extensions
        for ( FsScheme scheme : toSchemes( "hpi,wsr,har,sar,aar,rar,mar,nbm,whl", null ) )
        {
            // Registered after the replacement loop, so these names use the JAR variant even if
            // the defaults map them elsewhere.
            drivers.put( scheme, jarDriver );
        }
        for ( FsScheme scheme : toSchemes( "nupkg", null ) )
        {
            drivers.put( scheme, zipDriver );
        }

        // register driver for user defined extensions
        for ( Map.Entry<Driver, String> entry : driverMappings.entrySet() )
        {
            List<FsScheme> schemes = toSchemes( entry.getValue(), badExtensions );
            // Null, empty or wholly invalid lists add nothing.
            if ( schemes.isEmpty() )
            {
                continue;
            }

            final FsDriver driver;
            switch ( entry.getKey() )
            {
                case ZIP:
                    driver = zipDriver;
                    break;
                case JAR:
                    driver = jarDriver;
                    break;
                case TAR:
                    driver = tarDriver;
                    break;
                case TBZ:
                    driver = tarBZip2Driver;
                    break;
                case TGZ:
                    driver = tarGZipDriver;
                    break;
                case TXZ:
                    driver = tarXZDriver;
                    break;
                default:
                    // Reached only if a Driver constant has no case here.
                    throw new IllegalArgumentException( "unknown driver " + entry.getKey() );
            }
            for ( FsScheme scheme : schemes )
            {
                drivers.put( scheme, driver );
            }
        }

        // The lambda hands back the same map on every call; the null extension list leaves the
        // recognized extensions to the map's schemes.
        return new TArchiveDetector( () -> drivers, (String) null );
    }

    /**
     * Example: " .jar, war" is trimmed and split into ".jar" and "war", the dot is stripped, and
     * schemes jar and war result. Null or empty input gives an empty list. A token FsScheme
     * rejects is added to badExtensions, or dropped when that collection is null.
     */
    private static List<FsScheme> toSchemes( final String suffixes, final Collection<String> badExtensions )
    {
        final List<FsScheme> schemes = new ArrayList<FsScheme>();
        if ( suffixes != null && !suffixes.isEmpty() )
        {
            final String[] tokens = suffixes.trim().split( "[, ]+" );
            for ( int i = 0; i < tokens.length; i++ )
            {
                if ( tokens[i].startsWith( "." ) )
                {
                    tokens[i] = tokens[i].substring( 1 );
                }
                try
                {
                    schemes.add( new FsScheme( tokens[i] ) );
                }
                catch ( final URISyntaxException e )
                {
                    if ( badExtensions != null )
                    {
                        badExtensions.add( tokens[i] );
                    }
                }
            }
        }
        return schemes;
    }

    public static String getDriverErrorMessage( FsModel model, IOException exception )
    {
        // The message uses the entry name of the mount point path plus the exception's message.
        return String.format(
            "Error loading file %s. Exception: %s",
            model.getMountPoint().getPath().getEntryName(),
            exception.getMessage() );
    }

}
