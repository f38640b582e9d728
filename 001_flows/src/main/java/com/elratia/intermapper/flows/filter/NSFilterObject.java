package com.elratia.intermapper.flows.filter;

import com.elratia.intermapper.flows.HostUsageData;
import com.elratia.intermapper.flows.Protocol;
import com.elratia.intermapper.flows.ProtocolDistributionData;
import com.elratia.intermapper.flows.ProtocolDistributionTableModel;
import com.elratia.intermapper.flows.SelectedExporter;
import com.elratia.intermapper.flows.SessionData;
import com.elratia.intermapper.flows.vlan.VlanData;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

// Holds the filter settings together with the saved view images and report data.

public class NSFilterObject {
    int count            = 0;
    public int         ID               = 0;
    
    ////////////////////////////
    // TIME VARIABLES
    ////////////////////////////
    private GregorianCalendar m_start = null;


    
    private GregorianCalendar m_end = null;


    
    ////////////////////////////
    // EXPORTER VALUES
    ////////////////////////////
    // TODO: Possibly integrate EXPORTER filter into NSFlowCoordinator
    
    private InetAddress m_exporter;
    private String      m_exporterTag    = "";
    private String      m_ifaceTag       = "";
    /**
     * Starts at -1 until setInterface is called.
     */
    private int         interfaceNumber   = -1;
    private short       versionNumber     = 0;
    /**
     * Starts at -1 until setExporterNum is called.
     */
    private int         m_numberExporters = -1;
    /**
     * Starts as TALKERS until setDirection is called.
     */
    private byte        m_direction       = TALKERS;

    ////////////////////////////
    // REPORT TYPE (_I.E. BI, TALKERS, LISTENERS_)
    ////////////////////////////
    public static final byte TALKERS   = 1;
    public static final byte LISTENERS = 2;
    public static final byte BI        = 3;

    ////////////////////////////
    // HOST FILTER VALUES
    ////////////////////////////
    private String  m_hostString   = "";
    private boolean m_hostInclude  = true;
    private boolean m_useHost      = false;
    
    ////////////////////////////
    // PORT FILTER VALUES
    ////////////////////////////
    private int m_portString   = 0;
    private boolean m_portInclude  = true;
    private boolean m_usePort      = false;

    ////////////////////////////
    // PROTOCOL FILTER VALUES
    ////////////////////////////
    private int m_protoString   = 0;
    private boolean m_protoInclude  = true;
    private boolean m_useProtocol   = false;

    ////////////////////////////
    // VLAN FILTER VALUES
    ////////////////////////////
    private int m_vlanString   = 0;
    private boolean m_vlanInclude  = true;
    private boolean m_useVlan   = false;

    ////////////////////////////
    // FILTER MODIFIERS
    ////////////////////////////
    static final int EQUAL        = 0;
    static final int NOTEQUAL     = 1;
    
    ////////////////////////////
    // SAVED VIEW IMAGES
    ////////////////////////////
    
    private boolean hasSavedViews = false;

    boolean hasHostStack = false;
    Dimension hostStackDim = null;
    /**
     * Deflated pixel bytes from compressImage; hostStackDim is needed to decode them.
     */
    byte [] hostStackCompressedImage = null;

    boolean hasPortStack = false;
    Dimension portStackDim = null;
    byte [] portStackCompressedImage = null;

    boolean hasHostPie = false;
    Dimension hostPieDim = null;
    byte [] hostPieCompressedImage = null;

    boolean hasPortPie = false;
    Dimension portPieDim = null;
    byte [] portPieCompressedImage = null;
    
    Dimension vlanPieDim = null;
    byte [] vlanPieCompressedImage = null;
    
    Dimension vlanStackDim = null;
    byte [] vlanStackCompressedImage = null;

    ////////////////////////////
    // SAVED VIEW REPORT DATA
    ////////////////////////////
    Vector<SessionData>                sessionTableData    = null;
    long                               numSessions         = 0;
    Vector<HostUsageData>      hostTableData       = null;
    Vector<ProtocolDistributionData>   portTableData       = null;
    Vector<VlanData> vlanTableData       = null;
    


        
    // ******************************
    // * NSFilter methods
    // ******************************
    public NSFilterObject() {}



    // copy constructor
    // NOT A DEEP COPY
    public NSFilterObject(NSFilterObject old) {
        if(old != null) {
            setTime(old.getStart(), old.getEnd());
        } // if
        
        if(old.m_useHost)
            setHost(old.m_hostString, old.m_hostInclude);
        if(old.m_useVlan)
            setVlan(old.m_vlanString, old.m_vlanInclude);
        if(old.m_usePort)
            setPort(old.m_portString, old.m_portInclude);
        if(old.m_useProtocol)
            setProtocol(old.m_protoString, old.m_protoInclude);
        
        // Each copy gets the next ID after its source, so a chain of copies counts up from the
        // first filter.
        ID = old.ID+1;
        
        setExporter(old.getExporter(), old.getExporterTag());
        // FIXME: What about handling the case where the new filters parent filter is on a non refreshable defaults ...
        setInterface(old.getInterface(), old.getIfaceTag());
        setDirection(old.getDirection());
        setExporterNum(old.getNumExporters());
        setExporterVersion(old.getExporterVersion());
        
    } // end copy constructor

    
    // attempts to free up as much as possible
    public void clear() {
        // Filters, times, tags, images and report lists are dropped, but the include flags,
        // interface, direction, counts, version and has* flags keep their values. The tags become
        // null here, unlike the "" the setters store.
        m_hostString   = "";
        m_portString = 0;
        m_protoString = 0;
        m_vlanString = 0;
        m_useHost      = false;
        m_useVlan = false;
        m_usePort      = false;
        m_useProtocol = false;
        m_start = null;
        m_end = null;
        m_exporter = null;
        m_exporterTag = null;
        m_ifaceTag = null;
        hostStackDim = null;
        hostStackCompressedImage = null;
        portStackDim = null;
        portStackCompressedImage = null;
        hostPieDim = null;
        hostPieCompressedImage = null;
        portPieDim = null;
        portPieCompressedImage = null;
        vlanPieDim = null;
        vlanPieCompressedImage = null;
        vlanStackDim = null;
        vlanStackCompressedImage = null;
        sessionTableData = null;
        hostTableData       = null;
        portTableData       = null;
        vlanTableData       = null;
    } // end clear()
    
    // this returns a copy of the selected exporter from this filter
    // this is GENERATED from the data in the filter
    public SelectedExporter getSelectedExporter() {
        // Built fresh from the current fields on each call, so later changes to this filter do not
        // reach an earlier result.
        return new SelectedExporter( getExporter(), 
                                     Short.valueOf(getExporterVersion()),
                                     Integer.valueOf(getInterface()),
                                     getExporterTag(),
                                     getIfaceTag());
    } // END getSelectedExporter()
    
    // returns the filter string
    @Override
    public String toString() {
        return getFilterString();
    } // end toString()
    
    public int getCount() { return this.count; }    
    



    // ***************
    // * START/END TIME METHODS
    // ***************
    // Sets the start and end time for the filter
    // returns false if either start or end time is null
    public boolean setTime(GregorianCalendar startTime, GregorianCalendar endTime) {
        // Both times must be non-null; otherwise nothing changes and the earlier range stays.
        // Clones are stored so later changes to the caller's calendars do not reach this filter.
        if((startTime!=null) && (endTime!=null)) {
            m_start = (GregorianCalendar)startTime.clone();
            m_end   = (GregorianCalendar)endTime.clone();
            return true;
        } else {            
            return false;
        }
    } // end setTime()

    // returns a copy of the start time for the filter
    // returns null if not set
    public GregorianCalendar getStart() {
        return((m_start != null)?(GregorianCalendar)m_start.clone():null);
    } // end getStart()

    // returns a copy of the end time for the filter
    // returns null if not set
    public GregorianCalendar getEnd() {
        return((m_end != null)?(GregorianCalendar)m_end.clone():null);
    } // end getEnd()


    // ***************
    // * EXPORTER METHODS
    // ***************
    // store the exporter for filter
    public void setExporter(InetAddress exp, String tag) {
        m_exporter = exp;
        // A null tag is stored as "", so the getter returns non-null until clear() sets it to
        // null.
        if(tag != null)
            m_exporterTag = tag;
        else
            m_exporterTag = "";
    } // end setExporter(2)


    // returns the exporter tag
    public String getExporterTag() {
        return(m_exporterTag);
    }

    // returns the full filter string for Host, Port/Protocol and Vlan
    public String getFilterString() {
        // TODO: Perhaps this belongs in the filter class.
        String   host =     getHostFilterString();
        String   port =     getPortProtoFilterString();
        String   vlan =     getVlanFilterString();

    
        
            return(host +" "+ port +" "+vlan);
        
    } // end getFilterString()
    
    // returns the String version of the Port/Proto Filter
    private String getPortProtoFilterString() {
        String proto = "";
        if(m_useProtocol) {
            String eq = "=";
            if(!m_protoInclude)
                eq = "!=";
            proto  = "proto"+eq+m_protoString+"";
        } // end if Protocol filter
        
        String port = "";
        if(m_usePort) {
            if(m_portInclude)
                port = "port=" + m_portString;
            else
                port = "port!=" + m_portString;
        } // end if port filter

        // If we're using port and protocol
        if(m_usePort && m_useProtocol)
            return(port + " " + proto);
        // else if we're using port
        else if(m_usePort)
            return( port );
        // else if we're using protocol
        else if(m_useProtocol)
            return(  proto );
        else
            return("");
    } // end getPortProtoFilterString()

    // returns the String version of the Host Filter
    private String getHostFilterString() {
        if(!m_useHost)
            return("");
        
        String host = m_hostString;
        if(m_hostInclude)
            return("ip=" + host);
        else
            return("ip!=" + host);
    } // end getHostFilterString()
    
    // returns the String version of the Vlan Filter
    private String getVlanFilterString() {
        if(!m_useVlan)
            return("");
        
        String vlan = Integer.toString(m_vlanString);
        if(m_vlanInclude)
            return("vlan=" + vlan);
        else
            return("vlan!=" + vlan);
    } // end getVlanFilterString()

    // return the InetAddress for filtering
    public InetAddress getExporter() {
        return(m_exporter);
    } // end getExporter()
    
    /**
     * Returns true if the filter's exporter has an IPv6 address.
     */
    public final boolean isIPv6() { // TODO: use a Vector of boolean or double?
        boolean result = false;
        
        if ( getExporter() != null ) {
            byte[] addrbytes = getExporter().getAddress();
            // InetAddress gives 4 bytes for IPv4 and 16 for IPv6; with no exporter the answer is
            // false.
            if( addrbytes.length > 4 ) {
                result = true;
            } // end if
        }
        return(result);
    } // end isIPv6()


   // ***************
    // * INTERFACE METHODS
    // ***************
    public void setInterface(int i, String tag) {
        interfaceNumber = i;
        // A null tag is stored as "", the same rule as for the exporter tag.
        if(tag != null)
            m_ifaceTag = tag;
        else
            m_ifaceTag = "";
    } // end setInterface

    public int getInterface() {
        return(interfaceNumber);
    } // end getInterface()

    // returns the iface tag
    public String getIfaceTag() {
        return(m_ifaceTag);
    } // end getIfaceTag()


    // ***************
    // * FILTER Methods
    // ***************
    // HOST - Host Filter
    // creates a host filter based on what was passed in without any enum values
    public void setHost(String hostname, boolean include) {
        // Turns the host filter on with the given text as it is; nothing checks its form.
        m_hostString = hostname;
        m_hostInclude = include;
        m_useHost = true;
    } // end setHost(2)


    // PORT - Port Filter
    public void setPort(int port, boolean include) {
        m_portString = port;
        m_portInclude = include;
        m_usePort = true;
    } // end setPort


    // VLAN - Vlan Filter
    public void setVlan(int vlan, boolean include) {
        m_vlanString = vlan;
        m_vlanInclude = include;
        m_useVlan = true;
    } // end setVlan

    // PROTO - Protocol Filter
    public void setProtocol(int protocol, boolean include) {
        m_protoString = protocol;
        m_protoInclude = include;
        m_useProtocol = true;
    } // end setProtocol(2)


    // FILTER REMOVAL
    // removes the host filter
    public int removeHost() {
        // Resets to the defaults the field starts with; the return value is always 0.
        m_hostString = "";
        m_hostInclude = true;
        m_useHost = false;
        return(0);
    } // end removeHost


    // removes the vlan filter
    public int removeVlan() {
        m_vlanString = 0;
        m_vlanInclude = true;
        m_useVlan = false;
        return(0);
    } // end removeVlan


    // removes the proto filter
    public int removeProtocol() {
        m_protoInclude = true;
        m_protoString = 0;
        m_useProtocol = false;
        return(0);
    } // end removeProtocol


    // removes the port filter
    public int removePort() {
        m_portInclude = true;
        m_portString = 0;
        m_usePort = false;
        return(0);
    } // end removePort


    // Host Filter in a string version
    public String getHostFilter() {
    	if(m_useHost) {
	        String string = m_hostString;
	        if(!m_hostInclude)
	            string = "!" + string;
	        return(string);   
    	} else {
    		return(null);
    	}
    } // end getHostFilter


    // Vlan Filter in a string version
    public String getVlanFilter() {
        // Null when the vlan filter is off; "!" marks exclusion, as in "!5".
        if(m_useVlan) {
            String string = Integer.toString(m_vlanString);
            if(!m_vlanInclude)
                string = "!" + string;
            return(string);   
        } else {
            return(null);
        }
    } // end getVlanFilter


    // Port Filter in a string version
    public String getPortFilter() {
    	 // Null when the port filter is off; "!" marks exclusion, as in "!80".
    	 if(m_usePort) {
	        String string = Integer.toString(m_portString);
	        if(!m_portInclude)
	            string = "!" + string;
	        return(string);  
    	 } else {
    		 return(null);
    	 }
    } // end getPortFilter


    // Protocol Filter in a string version
    public String getProtocolFilter() {
    	// Null when the protocol filter is off; the text comes from Protocol.toStringProtocol,
    	// with "!" for exclusion.
    	if(m_useProtocol) {
	        String string = Protocol.toStringProtocol(m_protoString);
	        if(!m_protoInclude)
	            string = "!" + string;
	        return(string);   
    	} else {
    		return(null);
    	}
    } // end getProtocolFilter



   // **************
    // * IMAGE COMPRESSION METHODS
    // **************
    public static final byte [] intToByteArray (int value) {
        // Big-endian, high byte first. For example, 0x12345678 gives {0x12,0x34,0x56,0x78}.
        // byteArrayToInt reverses this.
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    } // end intToByteArray()
    
    public static final byte [] intArrayToByteArray (int [] value) {    
        int iLen = value.length;
        int bLen = 4*iLen;
        
        byte [] out = new byte[bLen];
        
        for (int i=0; i<iLen; i++) {
            byte [] next = intToByteArray(value[i]);
            for (int j=0; j<4; j++)
                out[4*i+j] = next[j];
        } // end all integers
        
        return out;
    } // end intArrayToByteArray()

    /**
     * b[0] needs no mask because its sign-extended bits are shifted out; the other three are
     * masked so a byte like 0x80 adds 128, not -128. For example, {0xFF,0x00,0x00,0x01} gives
     * 0xFF000001.
     */
    public static final int byteArrayToInt (byte [] b) {
        return (b[0] << 24)
               + ((b[1] & 0xFF) << 16)
               + ((b[2] & 0xFF) << 8)
               + (b[3] & 0xFF);
    } // end byteArrayToInt()

    public static final int [] byteArrayToIntArray (byte [] b) {
        int bLen = b.length;
        // Only whole groups of four bytes are read; for example, 10 bytes give 2 ints and the last
        // 2 bytes are ignored.
        int iLen = bLen/4;
        
        int [] out = new int[iLen];
        for (int i=0; i<iLen; i++) {
            byte [] next = new byte[4];
            for (int j=0; j<4; j++)
                next[j] = b[4*i+j];
            out[i] = byteArrayToInt(next);
        } // end all integers
        
        return out;
    } // end byteArrayToIntArray();
    
    /**
     * Each pixel is read as one ARGB int, split into four big-endian bytes and deflated. width and
     * height must not exceed the image size, or getRGB throws. For a 200x100 image that is 20000
     * ints, or 80000 bytes before compression. A null image gives null, which the graph getters
     * later pass back through decompressImage as null.
     */
    public static final byte [] compressImage(BufferedImage img, int width, int height) {
        if (img == null)
            return null;
        
        int [] temp_input = new int[width*height];
        byte [] temp_output = new byte[4*width*height];
        
        img.getRGB(0, 0, width, height, temp_input, 0, width);

        Deflater compressor = new Deflater();
        compressor.setInput(intArrayToByteArray(temp_input));
        compressor.finish();
        
        int len = compressor.deflate(temp_output);
        compressor.end();
        
        // The result is cut to the bytes deflate actually produced, so its length differs from
        // 4*width*height and only decompressImage with the same dimensions can read it.
        byte [] real_output = new byte[len];
        for (int i=0; i<len; i++)
            real_output[i] = temp_output[i];
        
        temp_input = null;
        temp_output = null;
        
        return real_output;
    } // end compressImage()


    /**
     * width and height must be the ones given to compressImage, or pixels land in the wrong rows.
     * The buffer is 4*width*height bytes, and any bytes inflate does not fill stay zero, giving
     * fully transparent black pixels.
     */
    public static final BufferedImage decompressImage(byte [] compressed, int width, int height) {
        if (compressed == null)
            return null;
        byte [] im = new byte[4*width*height];
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        
        Inflater decompressor = new Inflater();
        decompressor.setInput(compressed);
        try {
            decompressor.inflate(im);
        } catch(Exception e) { // CATCH ALL!
            e.printStackTrace();
        }
        decompressor.end();
        
        int [] imageRaw = byteArrayToIntArray(im);

        int x, y;
        x = 0;
        y = 0;
        // Pixels are written row by row, x wrapping at width and y advancing on each wrap, which
        // is the same order getRGB read them with scansize width. The modulo on y keeps it inside
        // the image.
        for (int i=0; i<imageRaw.length; i++) {
            image.setRGB(x, y, imageRaw[i]);
            x = (x+1)%width;
            if (x == 0)
                y = (y+1)%height;
        } // end all raws in the image
        image.flush();
        
        return image;
    } // end decompressImage()

        // **************
    // * COMPRESSED IMAGE METHODS
    // **************

    /**
     * Stores the image in compressed form along with its dimensions.
     */
    public void setHostStackImage(BufferedImage img, int width, int height) {
    	hostStackDim = new Dimension(width, height);
    	hostStackCompressedImage = null;
    	hostStackCompressedImage = compressImage( img, width, height );
    	// The flag is set even when img was null and nothing was stored.
    	hasHostStack = true;    	
    }

    public void setHostPieImage(BufferedImage img, int width, int height) {
    	hostPieCompressedImage = null;
    	hostPieDim = new Dimension(width, height);
    	hostPieCompressedImage = compressImage( img, width, height );
    	hasHostPie = true;    	
    }

    public void setPortStackImage(BufferedImage img, int width, int height) {
    	portStackCompressedImage = null;
    	portStackDim = new Dimension(width, height);
    	portStackCompressedImage = compressImage( img, width, height );
    	hasPortStack = true;    	
    }
    
    public void setPortPieImage(BufferedImage img, int width, int height) {
    	portPieDim = new Dimension(width, height);
    	portPieCompressedImage = compressImage( img, width, height );
    	hasPortPie = true;    	
    }
    



    public void setSavedViews(boolean savedViews) {
    	// Turning saved views off drops the four host and port images and their flags. Dimensions
    	// and vlan images are kept, so those graph getters then return null through
    	// decompressImage.
    	if(!savedViews) {
    		hostPieCompressedImage = null;
    		hostStackCompressedImage = null;
    		portPieCompressedImage = null;
    		portStackCompressedImage = null;
    		hasHostPie = false; // FIXME: Does setting Saved views to false
    		hasHostStack = false; // clear out a filters saved Images?
    		hasPortPie = false;   // looks like it.
    		hasPortStack = false;
    	} // if !savedviews
        hasSavedViews = savedViews;
    } // end setSavedViews()
    
    public boolean hasSavedViews() {
        // True only when all four host and port images were set and saved views is on; the vlan
        // images are not considered.
        if(!hasHostStack || !hasHostPie || !hasPortStack || !hasPortPie)
            return(false);
        else
            return(hasSavedViews);
    } // end hasSavedViews()

    public BufferedImage getHostStackGraph() {
        if(hostStackDim == null)  return(null);
        
        int w = hostStackDim.width;
        int h = hostStackDim.height;
        
            return(decompressImage(hostStackCompressedImage, w , h));
 
    } // end getHostStackGraph()    

    public BufferedImage getPortStackGraph() {
        if(portStackDim == null)  return(null);

        int w = portStackDim.width;
        int h = portStackDim.height;

            return( decompressImage(portStackCompressedImage,w ,h ) );

    } // end getPortStackGraph    

    public BufferedImage getHostPieGraph() {
        if(hostPieDim == null)  return(null);

        int w = hostPieDim.width;
        int h = hostPieDim.height;


            BufferedImage buf = decompressImage(hostPieCompressedImage, w ,h );

            return(buf);

    } // end getHostPieGraph()   

    public BufferedImage getPortPieGraph() {
        if(portPieDim == null)  return(null);
        
        int w = portPieDim.width;
        int h = portPieDim.height;


            return( decompressImage(portPieCompressedImage, w ,h) );

    } // end getPortPieGraph 
    
    public Dimension getHostStackDim() {
        return(hostStackDim);
    } // end getHostStackDim()
    
    public Dimension getPortStackDim() {
        return(portStackDim);
    } // end getPortStackDim()
    
    public Dimension getHostPieDim() {
        return(hostPieDim);
    } // end getHostPieDim()
    
    public Dimension getPortPieDim() {
        return(portPieDim);
    } // end getPortPieDim()

    // **************
    // * SESSION/HOST/PORT RELATED GET/SET METHODS
    // **************
    
    public void setHostList(Vector<HostUsageData> vector) {
    	Vector<HostUsageData> clone = (Vector<HostUsageData>)vector.clone();
    	hostTableData       = clone;
    }    


    public void setVlanList(Vector<VlanData> vector) {
        Vector<VlanData> clone = (Vector<VlanData>)vector.clone();
        vlanTableData = clone;
    }

    
    public Vector<VlanData> getVlanList() {
        if(vlanTableData==null) return(null);
        return((Vector<VlanData>)vlanTableData.clone());
    } // end getVlanList()

    
    public Vector<HostUsageData> getHostList() {
        if(hostTableData == null) {
            return(null);
        }
        return((Vector<HostUsageData>)hostTableData.clone());
    } // end getHostList()

    public void setPortList(Vector<ProtocolDistributionData> vector) {
        // null clears the port list. The other list setters call clone on their argument and so
        // need a non-null vector.
        if(vector == null) {
            portTableData = null;
            return;
        }
        // Vector.clone copies the list but not its elements, so rows are shared with the caller.
        Vector<ProtocolDistributionData> clone = (Vector<ProtocolDistributionData>)vector.clone();
        portTableData = clone;
    } // end setPortList()

    public Vector<ProtocolDistributionData> getPortList() {
        if(portTableData == null) return(null);
        return( (Vector<ProtocolDistributionData>)portTableData.clone());
    } // end getPortList()


    public long getTotalBytes() {
        long traffic = 0;
        // -1 means no port data was stored, which getTotalByteString shows as "".
        if(portTableData == null) return(-1);

        Enumeration<ProtocolDistributionData> e = portTableData.elements();
        while(e.hasMoreElements()) {
            ProtocolDistributionData row = (ProtocolDistributionData)e.nextElement();
            long bytes = row.getTotalBytes();
            traffic+=bytes;
        } // end port table data traversal.

        return(traffic);
    } // end getTotalBytes()

    public String getTotalByteString() {
        long traffic = getTotalBytes();
        if(traffic==-1)
            return("");
        // An empty or all-zero table gives "(0 B)" rather than going through toStringByteSize.
        if(traffic==0)
            return("(0 B)");
        return("("+ProtocolDistributionTableModel.toStringByteSize(traffic)+")");
    } // end getTotalByteString()

    public void setSessionList(Vector<SessionData> vector) {
        Vector<SessionData> clone = (Vector<SessionData>)vector.clone();
        sessionTableData = clone;
    } // end setSessionList()


    public Vector<SessionData> getSessionList() {
        if(sessionTableData == null) return(null);
        return( (Vector<SessionData>)sessionTableData.clone() );
    } // end getSessionList()

    
    
    // **************
    // * DIRECTION GET/SET METHODS
    // **************

    
    public void setDirection(byte dir) {
        // Expected values are TALKERS, LISTENERS or BI; the value is not checked.
        m_direction = dir;
    } // end setDirection()

    
    public byte getDirection() {
        return(m_direction);
    } // end getDirection()

    
    // **************
    // * TIME DIFF METHOD
    // **************
    
    public long getTimeDiff() {
        // Returns 0 when neither time is set, and a negative span is also reported as 0.
        if( (m_start == null) && (m_end == null))
            return (0);


        Date s = m_start.getTime();
        Date e = m_end.getTime();

        long diff = e.getTime() - s.getTime();

        if(diff < 0) return(0);

            return(diff);


    } // end getTimeDiff()

    
    // ****************
    // * SESSION METHODS
    // ****************
    public long getNumSessions() {
        return(numSessions);
    } // end getNumSessions()


    public void setNumSessions(long ns) {
        numSessions = ns;
    } // end setNumSessions()    

    
    // ****************
    // * NUM EXPORTER METHODS
    // ****************
    public int getNumExporters() {
        return(m_numberExporters);
    } // end getNumExporters()


    public void setExporterNum(int i) {
        m_numberExporters = i;
    } // end setExporterNum()
    

    // ****************
    // * EXPORTER VERSION METHODS
    // ****************
    public short getExporterVersion() {
       return(versionNumber);
    } // end getExporterVersion()


    public void setExporterVersion(short vers) {
        versionNumber = vers;
    } // end setExporterVersion()


    // MAKES SURE START ENDS UP BEFORE END ...
    // and that the two are at least 100ms apart
    public void prepareForUpdate(){
        if((m_start != null) && (m_end != null)) {
            // after() is strict, so equal times are not swapped; they fall through to the 100ms
            // shift below. Both sides are replaced with clones, so no calendar is shared between
            // start and end.
            if(m_start.after(m_end)) {
                GregorianCalendar swap = (GregorianCalendar) m_start.clone();
                m_start = (GregorianCalendar) m_end.clone();
                m_end = swap;
                swap = null;
            }// end SWAP START/END.
            
            // if the difference between the two dates was short
            long diff = m_start.getTimeInMillis() - m_end.getTimeInMillis();
            // Start is already no later than end here, so diff is zero or negative, and anything
            // above -100 means the two are less than 100ms apart. Start then moves back by 100ms,
            // which adds 100 to the gap rather than setting it to 100. For example, start
            // 12:00:00.050 and end 12:00:00.100 give diff -50, and start becomes 11:59:59.950,
            // 150ms before end.
            if(diff > -100) { // shove them 100ms apart
                // remember we made START earlier than END
                // so we shift IT back
                m_start.add(Calendar.MILLISECOND, -100);
            } // end short difference between two times
        } // end if valid start end times
    } // end prepareForUpdate()
    
    
    // ****************
    // * SESSION FILTER METHODS
    // ****************
    
    public void setSession(String serverip, int serverPort, int protocol) {
        setHost(serverip, true);
        // Port 0 adds no port filter, while host and protocol are always set as including.
        if(serverPort != 0) setPort(serverPort, true);
        setProtocol(protocol, true);
    } // end setSession()
    
    public BufferedImage getVlanPieGraph() {
        if(vlanPieDim == null)  return(null);

        int w = vlanPieDim.width;
        int h = vlanPieDim.height;


            return( decompressImage(vlanPieCompressedImage, w ,h) );

    } // end getVlanPieGraph 
    
    public BufferedImage getVlanStackGraph() {
        if(vlanStackDim == null)  return(null);

        int w = vlanStackDim.width;
        int h = vlanStackDim.height;


            return( decompressImage(vlanStackCompressedImage, w ,h) );

    } // end getVlanStackGraph 
    
    public Dimension getVlanStackDim() {
        return(vlanStackDim);
    } // end getVlanStackDim()
    
    public Dimension getVlanPieDim() {
        return(vlanPieDim);
    } // end getVlanPieDim()
    
    
    public void setVlanStackImage(BufferedImage img, int width, int height) {
        vlanStackDim = new Dimension(width, height);
        vlanStackCompressedImage = null;
        vlanStackCompressedImage = compressImage( img, width, height );
    }

    public void setVlanPieImage(BufferedImage img, int width, int height) {
        vlanPieDim = new Dimension(width, height);
        vlanPieCompressedImage = compressImage( img, width, height );
    }
} // end NSFilterobject
