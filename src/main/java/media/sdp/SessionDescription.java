package media.sdp;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Object represents the session description. 
 * <p>
 * A session description may consist of a number of media descriptions. 
 * All of these media descriptions (<code>MediaDescription</code>) 
 * share the session level data such as origin, connection, bandwidth,
 * time descriptions and attributes.
 * <p>
 * The <code>SessionDescription</code> object may be created 
 * by parsing the string representation of a SDP. SdpParser provides
 * a parser that constructs <code>SessionDescription</code> object
 * from a SDP string.
 * 
 * @see SdpParser
 * @see MediaDescription
 */
public class SessionDescription implements Cloneable, Serializable {

    /** Origin for session description. */
    private Origin				  origin		   = null;
    
    /** Session name for session description. */
    private String				  sessionName	   = null;
    
    /** SDP version for session description. */
    private int					  version		   = 0;	
    
    /** information for session description. */
    private String				  information	   = null;
    
    /** uri for session description. */
    private String				  uri			   = null;
    
    /** Email list for session description. */
    private List<String>			   emails		   = null;
    
    /** Phone number list for session description. */
    private List<String>			   phones		   = null;
    
    /** Session level attributes for session description. */
    private List<Attribute>		   attributes	   = null;

    /** Time description list for session description. */
    private List<TimeDescription>	   timeDescriptions = null;
    
    /** Zone description. */
    private Zone				  zone			= null;

    /** Session description security key. */
    private EncryptionField 	  key			   = null;

    /** Session connection field. */
    private ConnectionField		  connection	   = null;	

    /** Session level bandwidth for session description. */
    private List<BandwidthField>	   bandwidths	   = null;	

    /** List of media descriptions. */
    private List<MediaDescription>	   mediaDescriptions = null;

    /**
     * Default initialisation.
     */
    public SessionDescription() {
    	// The time list is created eagerly because addTimeDescription, setTime and toString use it
    	// without a null check. The other lists are created on first add, and null means empty.
    	this.timeDescriptions = new LinkedList<TimeDescription>();
    	
    	// By default the SDP version is 0.
    	this.version = 0;
    }

    /**
     * Add Session Attribute.
     * <p>
     * Adds new attribute to this session description.
     * 
     * @param a Attribute to add.
     * @see MediaDescription#addAttribute(Attribute)
     */
    public void addAttribute(Attribute a) {
		if (this.attributes == null)
		    this.attributes = new LinkedList<Attribute>();
		
		this.attributes.add(a);
    }
    
    /**
     * Add session level bandwidth.
     * <p>
     * The bandwidth is appended to the existing bandwidth list.
     * 
     * @param bl BandwidthField to add to this session description.
     * @see BandwidthField
     */
    public void addBandwidth(BandwidthField bl) {
    	if (this.bandwidths == null)
    		this.bandwidths = new LinkedList<BandwidthField>();
    	
    	this.bandwidths.add(bl);
    }
    
    /**
     * Clone session description.
     * <p>
     * Clones session description object and returns it.
     * 
     * @return Session description.
     */
    public Object clone() {
	try {
	    // Cloning round-trips through toString and the parser, which gives a deep copy. It needs
	    // an origin, since toString dereferences it. It also needs output the parser accepts,
	    // including at least one media block. Any failure becomes an IllegalStateException.
	    SessionDescription s = SdpParser.parseString(this.toString());
	    return s;
	} catch (Exception e) {
	    throw new IllegalStateException(e.getMessage());
	}
    }

    /**
     * Add email.
     * <p>
     * The email is appended to the existing email list.
     * 
     * @param email Email to add.
     */
    public void addEmail(String email) {
    	if (this.emails == null)
    		this.emails = new LinkedList<String>();
    	
    	this.emails.add(email);
    }
    
    /**
     * Add Media Description.
     * <p>
     * Adds given media to session description.
     * 
     * @param md MediaDescription to add to this session description.
     */
    public void addMediaDescription(MediaDescription md) {
		// Order is kept, and toString writes the m= blocks in this order.
		if (this.mediaDescriptions == null)
			this.mediaDescriptions = new LinkedList<MediaDescription>();
			
		this.mediaDescriptions.add(md);
    }
    
    /**
     * Add phone number.
     * <p>
     * The phone number is appended to the existing phone list.
     * 
     * @param phone Phone number to add.
     */
    public void addPhone(String phone) {
    	if (this.phones == null)
    		this.phones = new LinkedList<String>();
    	
    	this.phones.add(phone);
    }

    /**
     * Add time description to session description.
     * <p>
     * The time description is appended to the existing list.
     * 
     * @param td Time description to add to this session description.
     */
    public void addTimeDescription(TimeDescription td) {
    	this.timeDescriptions.add(td);
    }

    /**
     * Get number of attributes.
     * <p>
     * The method will return 0 if no attributes.
     * 
     * @return The number of attributes.
     */
    public int getAttributeCount() {
    	if (this.attributes == null)
    		return 0;
    	
    	return this.attributes.size();
    }

    /**
     * Get number of media descriptions.
     * <p>
     * Method will return 0 if no media descriptions.
     * 
     * @return Number of media descriptions.
     */
    public int getMediaDescriptionCount() {
    	if (this.mediaDescriptions == null)
    		return 0;
    	
    	return this.mediaDescriptions.size();
    }

    /**
     * Get session description attribute.
     * <p>
     * If thre is no attribute with such position then 
     * IndexOutOfBoundsException will be thrown.
     * 
     * @param i Position of the attribute.
     * @return Session description attribute.
     * @see IndexOutOfBoundsException
     */
    public Attribute getAttribute(int i) {
    	if (this.attributes == null)
    		throw new IndexOutOfBoundsException("SDP has no session attribute list.");
    	
		return this.attributes.get(i);
    }

    /**
     * Get bytes session description.
     * <p>
     * Returns session description as bytes.
     * 
     * @return Session description bytes.
     */
    public byte[] toBytes() {
    	// Uses the platform default charset, matching SdpParser.parseBytes.
    	return this.toString().getBytes();
    }
    
    /**
     * Get Connection.
     * 
     * @return The connection field.
     */
    public ConnectionField getConnection() {
		return this.connection;
    }

    /**
     * Get media description with given position.
     * <p>
     * If thre is no media description with such position then 
     * IndexOutOfBoundsException will be thrown.
     * 
     * @param i Position of the media description.
     * @return The media description in given position.
     * @see IndexOutOfBoundsException
     */
    public MediaDescription getMediaDescription(int i) {
    	if (this.mediaDescriptions == null)
    		throw new IndexOutOfBoundsException("SDP has no session media list.");
    	
		return this.mediaDescriptions.get(i);
    }

    /**
     * Get Origin.
     * 
     * @return Returns the origin.
     */
    public Origin getOrigin() {
        return this.origin;
    }

    /**
     * Set Connection.
     * 
     * @param c connection to set.
     */
    public void setConnection(ConnectionField c) {
        this.connection = c;
    }
    
    /**
     * Set Encryption key.
     * 
     * @param key Encryption key to set.
     */
    public void setKey(EncryptionField key) {
		this.key = key;
    }

    /**
     * Set information.
     * 
     * @param sessionInformation Information to set.
     */
    public void setInformation(String sessionInformation) {
        this.information = sessionInformation;
    }
    
    /**
     * Set origin to session description.
     * 
     * @param o Origin value to set.
     * @throws IllegalArgumentException If null origin.
     */
    public void setOrigin(Origin o) {
    	// Null is rejected because toString writes the origin line without a null check.
    	if (o == null)
    		throw new IllegalArgumentException("Origin information can't be null.");
		
    	this.origin = o;
    }

    /**
     * Get SDP text.
     * <p>
     * Returns session description as string text. It will
     * construct the SDP text and return it as a string.
     * 
     * @return SDP text.
     */
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	
	    // Fields are written in the order v, o, s, i, u, e, p, c, b, t/r, z, k, a, m. That is the
	    // only order SdpParser accepts, and clone depends on the two staying aligned.
	    sb.append("v="+this.version+"\r\n");
	    sb.append(this.origin.toSdpLine());
	    sb.append("s="+this.sessionName+"\r\n");
	    
	    if (this.information != null)
	    	sb.append("i="+this.information+"\r\n");
	    
	    if (this.uri != null)
	    	sb.append("u="+this.uri+"\r\n");
	    
	    if (this.emails != null) {
	    	Iterator<String> i = this.emails.iterator();
	    	while (i.hasNext()) {
	    		sb.append("e="+i.next()+"\r\n");
	    	}
	    }
	    
	    if (this.phones != null) {
	    	Iterator<String> i = this.phones.iterator();
	    	while (i.hasNext()) {
	    		sb.append("p="+i.next()+"\r\n");
	    	}
	    }
	    
	    if (this.connection != null)
	    	sb.append(this.connection.toSdpLine());
	    
	    if (this.bandwidths != null) {
	    	Iterator<BandwidthField> i = this.bandwidths.iterator();
	    	while (i.hasNext()) {
	    		sb.append(i.next().toSdpLine());
	    	}
	    }
	    
	    // Each time description writes its own r= lines after its t= line. The parser groups r=
	    // lines under the preceding t= line.
	    Iterator<TimeDescription> i = this.timeDescriptions.iterator();
	    while (i.hasNext()) {
	    	sb.append(i.next().toSdpString());
	    }
	    
	    if (this.zone != null)
	    	sb.append(this.zone.toSdpLine());
	    
	    if (this.key != null)
	    	sb.append(this.key.toSdpLine());
	    
	    if (this.attributes != null) {
	    	Iterator<Attribute> i1 = this.attributes.iterator();
	    	while (i1.hasNext()) {
	    		sb.append(i1.next().toSdpLine());
	    	}
	    }
	    
		// Media blocks come last. Each starts with m=, which the parser uses to split blocks.
		if (this.mediaDescriptions != null) {
	    	Iterator<MediaDescription> i1 = this.mediaDescriptions.iterator();
	    	while (i1.hasNext()) {
	    		sb.append(i1.next().toSdpString());
	    	}
	    }
	
	    return sb.toString();
	}

    /**
     * Set session name.
     * 
     * @param sn Name of the session.
     * @exception IllegalArgumentException If null session name.
     */
    public void setSessionName(String sn) {
    	if (sn == null)
    		throw new IllegalArgumentException("Session name can't be null.");
		
    	this.sessionName = sn;
    }

    /**
     * Set time fields.
     * <p>
     * Method clears the time descriptions and sets only one time description
     * with given params.
     * 
     * @param start Time value in seconds.
     * @param stop  Time value in seconds.
     */
    public void setTime(long start, long stop) {
    	// All earlier time descriptions, including their repeat lines, are replaced by this single
    	// one.
    	this.timeDescriptions.clear();
    	this.timeDescriptions.add(new TimeDescription(start,stop));
    }

    /**
     * Set the time zone.
     * 
     * @param z Zone to set.
     */
    public void setZone(Zone z) {
        this.zone = z;
    }
    
    /**
     * Set URI.
     * 
     * @param myUri The uri to set.
     */
    public void setUri(String myUri) {
        uri = myUri;
    }
    
	/**
	 * Set SDP version.
	 * 
	 * @param v SDP version.
	 */
	public void setVersion(int v) {
	    this.version = v;
	}

}
