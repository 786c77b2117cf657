/*
 * Turns configuration properties into a TrueZIP archive detector and lists the extensions that
 * detector recognizes. Each TFileUtils.Driver constant is looked up under its lower-cased name,
 * e.g. key "jar", as a list of extensions separated by commas or spaces. Extensions that cannot
 * form a scheme are collected and logged as a warning.
 */
package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportedArchiveTypes
{

    private final Logger log;

    public SupportedArchiveTypes()
    {
        this( LoggerFactory.getLogger( SupportedArchiveTypes.class ) );
    }

    public SupportedArchiveTypes( final Logger log )
    {
        this.log = log;
    }

    /**
     * Returns a sorted set with "file" and "exe" removed; for example, detector schemes {zip,
     * file, jar} yield [jar, zip].
     */
    public Set<String> getSupportedArchiveTypes( final Properties configProperties )
    {
        TArchiveDetector detector = getArchiveDetector( configProperties );

        Set<String> extensions = new TreeSet<String>();
        for ( Map.Entry<FsScheme, FsDriver> entry : detector.get().entrySet() )
        {
            extensions.add( entry.getKey().toString() );
        }
        extensions.remove( "file" );
        extensions.remove( "exe" );
        return extensions;
    }

    public TArchiveDetector getArchiveDetector( final Properties configProperties )
    {
        Map<TFileUtils.Driver, String> driverMappings = new HashMap<TFileUtils.Driver, String>();
        for ( TFileUtils.Driver driver : TFileUtils.Driver.values() )
        {
            // A missing or non-string value maps to null, which TFileUtils treats as no extra
            // extensions for that driver.
            driverMappings.put( driver, getString( configProperties, driver.name().toLowerCase( Locale.ENGLISH ) ) );
        }

        Set<String> badExtensions = new TreeSet<String>();
        TArchiveDetector detector = TFileUtils.getArchiveDetector( driverMappings, badExtensions );
        if ( !badExtensions.isEmpty() )
        {
            log.warn( "Ignored invalid file extensions {}", badExtensions );
        }
        return detector;
    }

    private static String getString( final Properties properties,
                                     final String key )
    {
        // Properties.get reads only the table itself, so values held only in a defaults object are
        // not seen here.
        if ( properties == null )
        {
            return null;
        }
        Object value = properties.get( key );
        if ( value instanceof String )
        {
            return (String) value;
        }
        return null;
    }

}
