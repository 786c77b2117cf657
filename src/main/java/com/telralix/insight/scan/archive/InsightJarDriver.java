/*
 * Customizes the ZIP-based driver for JAR-format archives. It fixes the JAR charset, declares that
 * archives may carry a preamble, and returns InsightJarDriverEntry objects for new entries. Those
 * entries only forward to JarDriverEntry, and every other behaviour is inherited from
 * InsightZipDriver.
 */
package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriverEntry;
import de.schlichtherle.truezip.socket.IOPoolProvider;
import de.schlichtherle.truezip.zip.ZipEntry;

class InsightJarDriver
    extends InsightZipDriver
{
    public InsightJarDriver( final IOPoolProvider ioPoolProvider )
    {
        super( ioPoolProvider, JarDriver.JAR_CHARSET );
    }

    @Override
    public boolean getPreambled()
    {
        // True tells the library that data may come before the ZIP records.
        return true;
    }

    @Override
    public JarDriverEntry newEntry( final String name )
    {
        return new InsightJarDriverEntry( name );
    }

    @Override
    public JarDriverEntry newEntry( final String name,
                                    final ZipEntry template )
    {
        return new InsightJarDriverEntry( name, template );
    }

    static class InsightJarDriverEntry
        extends JarDriverEntry
    {
        public InsightJarDriverEntry( final String name )
        {
            super( name );
        }

        protected InsightJarDriverEntry( final String name,
                                         final ZipEntry template )
        {
            super( name, template );
        }
    }
}
