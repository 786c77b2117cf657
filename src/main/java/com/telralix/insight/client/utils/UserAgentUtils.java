/*
 * Builds a user-agent string of the form name/version (Java x; OS version; host). The name and
 * version each come from an environment variable when that variable is set and not blank, then
 * from a properties resource on the classpath, then from fixed defaults. Name and version are
 * resolved separately, so the no-argument getDefaultUserAgent can read the resource twice. All
 * methods are static and share no state beyond the logger.
 */
package com.telralix.insight.client.utils;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UserAgentUtils
{
    private static final Logger log = LoggerFactory.getLogger( UserAgentUtils.class );
    private static final String PROPS_RESOURCE_OLD = "/com/telralix/insight/scan/scanner.properties";
    private static final String PROPS_RESOURCE_NEW = "/com/telralix/insight/client.properties";

    private UserAgentUtils()
    {
    }

    public static String getDefaultUserAgent( final String clientName )
    {
        return getDefaultUserAgent( clientName, getClientVersion() );
    }

    /**
     * Example: name "scanner", version "1.2", Java "17" on "Linux" "5.15" with no host system
     * gives "scanner/1.2 (Java 17; Linux 5.15)"; null arguments are appended as "null".
     */
    public static String getDefaultUserAgent( final String clientName, final String clientVersion )
    {
        StringBuilder buffer = new StringBuilder( 128 );

        buffer.append( clientName );
        buffer.append( "/" );
        buffer.append( clientVersion );

        buffer.append( " (" );

        buffer.append( "Java " ).append( System.getProperty( "java.version" ) );
        buffer.append( "; " );
        buffer.append( System.getProperty( "os.name" ) ).append( " " ).append( System.getProperty( "os.version" ) );
        // The host segment is added only when its environment variable is set and not blank, so
        // the parentheses always hold at least the Java and OS parts.
        String hostSystem = getHostSystem();
        if ( isNotEmpty( hostSystem ) )
        {
            buffer.append( "; " );
            buffer.append( hostSystem );
        }
        buffer.append( ")" );

        return buffer.toString();
    }

    public static String getDefaultUserAgent()
    {
        return getDefaultUserAgent( getClientName() );
    }

    public static String getClientName()
    {
        // Whitespace-only values count as unset and fall through to the resource; a non-blank
        // value is returned untrimmed.
        final String customClientName = System.getenv( "SONATYPE_INTERNAL_CLIENT_NAME" );
        if ( isNotEmpty( customClientName ) )
        {
            return customClientName;
        }
        // "unknown-tool" is used when neither resource exists or the resource lacks the key.
        return loadClientProperties().getProperty( "userAgent", "unknown-tool" );
    }

    public static String getClientVersion()
    {
        final String customClientVersion = System.getenv( "SONATYPE_INTERNAL_CLIENT_VERSION" );
        if ( isNotEmpty( customClientVersion ) )
        {
            return customClientVersion;
        }
        return loadClientProperties().getProperty( "version", "unknown-version" );
    }

    public static String getHostSystem()
    {
        return System.getenv( "SONATYPE_INTERNAL_HOST_SYSTEM" );
    }

    private static boolean isNotEmpty( final String s )
    {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Loads a fresh Properties on every call, trying the newer resource path before the older one.
     * A missing resource gives empty properties and a debug message, while a read failure is
     * rethrown unchecked.
     */
    private static Properties loadClientProperties()
    {
        final Properties props = new Properties();

        String propertiesResourceName = PROPS_RESOURCE_NEW;
        InputStream is = UserAgentUtils.class.getResourceAsStream( propertiesResourceName );
        if ( is == null )
        {
            propertiesResourceName = PROPS_RESOURCE_OLD;
            is = UserAgentUtils.class.getResourceAsStream( propertiesResourceName );
        }
        if ( is == null )
        {
            log.debug( "Did not find properties resource with user agent info at {} or {}, using defaults",
                PROPS_RESOURCE_OLD, PROPS_RESOURCE_NEW );
            return props;
        }

        try
        {
            try
            {
                props.load( is );
            }
            finally
            {
                // The stream is closed even when load fails; a failure on close is wrapped the
                // same way.
                is.close();
            }
        }
        catch ( final Exception e )
        {
            // The message names whichever of the two paths was actually opened.
            throw new RuntimeException( "Cannot load properties resource: " + propertiesResourceName, e );
        }
        return props;
    }
}
