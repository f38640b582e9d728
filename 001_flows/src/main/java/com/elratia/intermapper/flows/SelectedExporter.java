/*
 * Bundles one exporter and interface selection so it can be passed between the exporter drop-down
 * and the filter manager. It is built from the drop-down's client properties or from explicit
 * values, and all fields are final. The exporter id string holds an address and a version
 * separated by '@'.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SelectedExporter
{
    /**
     * Takes the text after the first '@' as a short. A missing id or a missing '@' gives 0, and
     * text that is not a number makes Short.parseShort throw NumberFormatException.
     */
    private static short getVersionFromExporterIdString( String exporterid )
    {
        if( exporterid == null )
            return 0;
    
        int end = exporterid.indexOf( "@" );
        
        if ( end < 0 )
            return 0;
            
        return Short.parseShort( exporterid.substring(end + 1) );
    }

    /**
     * Takes the text before the first '@' and looks it up with InetAddress.getByName. A missing
     * id, a missing '@' or a host that cannot be resolved gives null.
     */
    private static InetAddress getInetAddressFromExporterIdString( String exporterid )
    {
        InetAddress addr = null;

        if( exporterid == null )
            return addr;
            
        int end = exporterid.indexOf( "@" );
            
        if ( end < 0 )
            return null;
                
        String ip = new String( exporterid.substring(0, end) );
        
        try
        {
            addr = InetAddress.getByName(ip);
        } 
        catch (UnknownHostException uhe ) {}

        return addr;
    }

    private final InetAddress address;
    private final Short version;
    private final Integer interfaceValue;
    private final String tag;
    private final String interfaceTag;
    

    /**
     * Reads the "exporter", "interface", "exporter tag" and "interface tag" client properties,
     * which the drop-down must already hold with these exact names.
     */
    public SelectedExporter(NSExporterDropDown d) {
        String e = (String)d.getClientProperty( "exporter" );
        address = getInetAddressFromExporterIdString( e );
        version = getVersionFromExporterIdString( e );
        interfaceValue= ((Integer)d.getClientProperty( "interface" )).intValue();
        tag = (String)d.getClientProperty( "exporter tag" );
        interfaceTag = (String)d.getClientProperty( "interface tag" );
    }
    
    public SelectedExporter(InetAddress address, Short version, Integer interfaceValue, String tag, String interfaceTag)
    {
        this.address = address;
        this.version = version;
        this.interfaceValue = interfaceValue;
        this.tag = tag;
        this.interfaceTag = interfaceTag;
        
    }
    
    public void makeSelection(NSFilterManager fm) {
        fm.setExporterInterface(address, version, interfaceValue, tag, interfaceTag);
        
    }
    
    /**
     * A null interface is passed as 0, and a null exporter count as -1.
     */
    public void makeSelection(NSExporterDropDown dd, Integer numExporters) {
        dd.setSelected(address, version, interfaceValue == null ? 0 : interfaceValue, numExporters == null ? -1 : numExporters, tag, interfaceTag);
    }

    public void makeSelection(NSExporterDropDown dd) {
        makeSelection(dd, null);
    }


}
