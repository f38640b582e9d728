/*
 * Reads major, minor and optional sub-minor version numbers from the main manifest attributes of
 * the jar holding this class. They are kept in static fields, so the manifest is only read while
 * major or minor is still unset. getVersion joins them with dots, and any failure while reading
 * falls back to 1.1 with sub-minor 0.
 */
package com.elratia.intermapper.flows.text;

import java.io.File;
import java.net.URI;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Queries the jar for version number information. */
public class NSVersion
{
    private static Integer MAJOR = null;
    private static Integer MINOR = null;
    private static Integer SUBMINOR = null; //may not always exist
    
    /** Retrieves the version information from the jar. */
    public NSVersion()
    {
    	if ( (MAJOR==null) || (MINOR==null) )
    	{	
            Class<?> clazz = this.getClass();
            try
            {
                    // strip the leading "jar:file:" and everything from "!" on
                    String path = clazz.getResource( clazz.getSimpleName() + ".class" )
                                    .toString();
                    // When the class is not loaded from a jar, indexOf returns -1 and substring
                    // throws, which leads to the 1.1 fallback.
                    path = new String(path.substring( 9, path.indexOf("!")) ); 
                    File jarfile = new File(new URI(path).getPath());
                    JarFile j = new JarFile(jarfile);
                    Manifest m;
                    try
                    {
                            // Closing in finally releases the jar even if getManifest throws.
                            m = j.getManifest();
                    }
                    finally
                    {
                            j.close();
                    }
                    Attributes attr = m.getMainAttributes();
                    MAJOR = Integer.parseInt( attr.getValue("Version-Major") );
                    MINOR = Integer.parseInt( attr.getValue("Version-Minor") );
                    try
                    {
                            // A missing attribute makes parseInt throw, so sub-minor becomes 0.
                            SUBMINOR = Integer.parseInt( attr.getValue("Version-SubMinor") );
                    }
                    catch ( Throwable t )
                    {
                            SUBMINOR = 0;
                    }
            }
            catch ( Throwable t )
            {
                    // fall back to version 1.0 when the manifest can't be read
            	MAJOR = MINOR = 1;
            	SUBMINOR = 0;
            }
    	}
    }
    
    public static String getVersion()
    {
        return new NSVersion().getInstanceVersion();
    }
    
    public String getMajorVersion()
    {
        return String.valueOf( MAJOR );
    }
    
    public String getMinorVersion()
    {
        return String.valueOf( MINOR );
    }
    
    private String getInstanceVersion()
    {
        String result = getMajorVersion() + "." + getMinorVersion();
        // Sub-minor shows only when above zero: 3, 2, 0 gives "3.2" and 3, 2, 5 gives "3.2.5".
        return (SUBMINOR!=null && SUBMINOR > 0) ? result + "." + String.valueOf( SUBMINOR ) : result;
    }
}
