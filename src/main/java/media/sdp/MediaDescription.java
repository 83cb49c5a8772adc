package media.sdp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Media description in a session description.
 * <p>
 * Class represents the media description.
 * The SDP m= and following lines.
 * 
 * @see SessionDescription
 */
public class MediaDescription implements Serializable {

    /** List of attributes for this media description. */
    private List<Attribute>		   attributes	= null;

    /** List of bandwidth descriptions for this media description. */
    private List<BandwidthField>   bandwidths	= null;

    /** List of connection data for this media description. */
    private List<ConnectionField>  connections	= null;

    /** The media description information. */
    private String		   information	= null;

    /** The encryption key field. */
    private EncryptionField	   key		= null;

    /** The media description type. */
    private String		   mediaType	= null;

    /** The number of ports used by this description. */
    private int			   portCount	= -1;

    /** The port number used by this description. */
    private int			   port		= 0;

    /** The transport protocol for this description. */
    private String		   protocol	= null;

    /** The list of media formats for this description. */
    private List<String> 	   formats	= new LinkedList<String>();

    /**
     * Default initialisation.
     */
    public MediaDescription() {
    }

    /**
     * Construct media description with given SDP text lines.
     * 
     * @param lines List of SDP text lines.
     */
    public MediaDescription(List<String> lines) {
    	// A null or empty list is rejected here. Lines are parsed in order, so the m= line must
    	// come first; any i=, c=, b=, k= or a= line before it throws.
    	if (lines == null || lines.size() == 0)
    		throw new IllegalArgumentException("illegal media lines (null or blank)");

    	parseLines(lines);
    }
    
    /**
     * Parse SDP media description by lines.
     * @param lines List of SDP text lines.
     */
    private void parseLines(List<String> lines) {
	    // Each line must start with m=, i=, c=, b=, k= or a=, and any other prefix rejects the
	    // whole block. Repeated c=, b= and a= lines accumulate in order, while a later k= line
	    // replaces an earlier one.
	    for (String line : lines) {
			if (line.startsWith("m=")) {
			    // Search for the first space after the equal sign.
			    int nameEnd	  = line.indexOf(" ", 2);
			    // The m= line needs at least three spaces after the prefix, so at least one format
			    // must follow the protocol. "m=audio 49170 RTP/AVP" with no format is rejected.
			    if (nameEnd < 0)
				throw new IllegalArgumentException("illegal media line ("+
								   "\""+line+"\")");
			
			    // Search for the first space after the port number.
			    int portStart = nameEnd+1;
			    int portEnd	  = line.indexOf(" ", portStart);
			    if (portEnd < 0)
				throw new IllegalArgumentException("illegal media line ("+
								   "\""+line+"\")");
			
			    int protStart = portEnd+1;
			    int protEnd	  = line.indexOf(" ", protStart);
			    if (protEnd < 0)
				throw new IllegalArgumentException("illegal media line ("+
								   "\""+line+"\")");
			    
			    this.mediaType = line.substring(2,nameEnd);
			    String token	   = line.substring(portStart,portEnd);
			    // The port token may carry a port count: "49170/2" gives port 49170 and portCount
			    // 2. A token starting with "/" falls to the else branch and fails in parseInt.
			    // NumberFormatException is an IllegalArgumentException, so callers catching that
			    // also catch bad numbers.
			    int pos        = token.indexOf("/");
			    if (pos > 0) {
				this.port	= Integer.parseInt(token.substring(0,pos));
				pos++;
				this.portCount	= Integer.parseInt(token.substring(pos));
			    } else {
			    	this.port	= Integer.parseInt(token);
			    	// -1 marks an absent count. getMediaLine only writes "/n" for a count above
			    	// zero.
			    	this.portCount	= -1;
			    }
			    this.protocol	= line.substring(protStart,protEnd);
			    
			    // StringTokenizer splits on whitespace and never yields empty tokens, so extra
			    // spaces between formats are tolerated. Duplicate formats are kept here; only
			    // addFormat rejects them.
			    StringTokenizer tokenizer = new StringTokenizer(line.substring(protEnd+1));
			    int count		  = tokenizer.countTokens();
			    for (int i=0; i<count; i++) {
					this.formats.add(tokenizer.nextToken());
			    }
			} else if (line.startsWith("i=")) {
			    if (this.mediaType == null)
				throw new IllegalArgumentException("illegal i= line. "+
								   "(no m= line)");
			    
			    this.information = line.substring(2);
			} else if (line.startsWith("c=")) {
			    if (this.mediaType == null)
				throw new IllegalArgumentException("illegal c= line. "+
								   "(no m= line)");
			    if (this.connections == null)
					this.connections =  new LinkedList<ConnectionField>();
					
			    this.connections.add(new ConnectionField(line));
			} else if (line.startsWith("b=")) {
			    if (this.mediaType == null)
				throw new IllegalArgumentException("illegal b= line. "+
								   "(no m= line)");
			    if (this.bandwidths == null)
					this.bandwidths =  new LinkedList<BandwidthField>();
					
			    this.bandwidths.add(new BandwidthField(line));
			} else if (line.startsWith("k=")) {
			    if (this.mediaType == null)
				throw new IllegalArgumentException("illegal k= line. "+
								   "(no m= line)");
			    
			    key = new EncryptionField(line);
			} else if (line.startsWith("a=")) {
			    if (this.mediaType == null)
				throw new IllegalArgumentException("illegal a= line. "+
								   "(no m= line)");
			    if (this.attributes == null)
					this.attributes =  new LinkedList<Attribute>();
			    
			    // The line is parsed as a plain Attribute only to read its name, then reparsed as
			    // the matching subclass. getCrypto casts on the name crypto and relies on this
			    // replacement.
			    Attribute newAttribute = new Attribute(line);
			    if ("rtpmap".equals(newAttribute.getName())) {
				newAttribute = new RtpmapAttribute(line);
			    } else if ("fmtp".equals(newAttribute.getName())) {
				newAttribute = new FmtpAttribute(line);
			    } else if ("crypto".equals(newAttribute.getName())) {
				newAttribute = new CryptoAttribute(line);
			    }
			    this.attributes.add(newAttribute);
			} else {
			    throw new IllegalArgumentException("illegal media block (\""+line+"\")");
			}
		}
	}

    /**
     * Add media attribute.
     * <p>
     * Adds new attribute to this media description.
     * 
     * @param a Attribute to add.
     */
    public void addAttribute(Attribute a) {
		// The list is created on first add. A null list means no attributes, and getAttributeCount
		// and toSdpString treat it as empty.
		if (this.attributes == null)
			this.attributes = new LinkedList<Attribute>();
			
		this.attributes.add(a);
    }

    /**
     * Add media format.
     * <p>
     * Media format must not exist yet. Method throws IllegalArgumentException
     * if the given format is null or already exists.
     * 
     * @param mediaFormat Media format field value to add.
     */
    public void addFormat(String mediaFormat) {
    	// Null and duplicates are both rejected. The duplicate check is an exact, case-sensitive
    	// match through List.contains.
    	if (mediaFormat == null)
    		throw new IllegalArgumentException("format is null");
    	
    	if (hasFormat(mediaFormat))
    		throw new IllegalArgumentException("format ["+mediaFormat+"] already exists");
    	
    	this.formats.add(mediaFormat);
    }

    /**
     * Does format exist.
     * <p>
     * Method return <code>True</code> if given format exists in this media
     * format list. Returns <code>False</code> if the given format is not in
     * the list.
     * 
     * @param mediaFormat Media format field value to check.
     * @return <code>True</code> if given format exists in this media format 
     *         list or <code>False</code> if it is not in the list.
     */
    public boolean hasFormat(String mediaFormat) {
    	return this.formats.contains(mediaFormat);
    }

    /**
     * Get number of attributes.
     * <p>
     * Returns 0 if no attributes.
     * 
     * @return Number of attributes.
     */
    public int getAttributeCount() {
    	if (this.attributes == null)
    		return 0;
    	
    	return this.attributes.size();
    }

    /**
     * Get the number of formats.
     * <p>
     * Returns 0 if no formats.
     * 
     * @return Number of formats.
     */
    public int getFormatCount() {
    	return this.formats.size();
    }
    

    /**
     * Compare two media descriptions for equality.
     * <p>
     * The MediaDescription may contain the same information even if the object
     * is not equal. The comparison is done on the information presented and
     * is not exact.
     * 
     * @param obj Object to compare to.
     * @return <code>True</code> if objects are equal or <code>False</code> if not.
     */
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;
	
	if (obj == null || !(obj instanceof MediaDescription))
	    return false;
	
	MediaDescription md = (MediaDescription)obj;
	
	return this.toSdpString().equals(md.toSdpString());
    }

    /**
     * Get attribute at given position.
     * <p>
     * If thre is no attribute with such position then 
     * IndexOutOfBoundsException will be thrown.
     * 
     * @param i Position of the attribute.
     * @return Media description attribute.
     * @see IndexOutOfBoundsException
     */
    public Attribute getAttribute(int i) {
    	if (this.attributes == null)
    		throw new IndexOutOfBoundsException("SDP has no session attribute list.");
    	
		return this.attributes.get(i);
    }

    /**
     * Get SDP crypto attribute with given tag.
     * <p>
     * Returns the crypto attribute with given tag value. If there is no such
     * attribute, then <code>Null</code> will be returned.
     * 
     * @param tag Crypto tag value.
     * @return SDP crypto attribute with given tag.
     */
    public CryptoAttribute getCrypto(int tag) {
    	if (this.attributes == null)
    		return null;
    	
    	// The cast assumes every attribute named crypto is a CryptoAttribute. parseLines
    	// guarantees this. One added through addAttribute under that name must be one too, or a
    	// ClassCastException follows. The first match in list order wins.
    	Iterator<Attribute> it = this.attributes.iterator();
    	while (it.hasNext()) {
    		Attribute a = it.next();
    		
    		if ("crypto".equals(a.getName())) {
    			CryptoAttribute c = (CryptoAttribute)a;
    			if (c.getSuite() == tag)
    				return c;
    		}
    	}
    	
    	return null;
    }

    /**
     * Get hash code.
     * <p>
     * returns the same hash code for the equal objects.
     * 
     * @return Object hash code.
     */
    public int hashCode() {
	return this.getMediaLine().hashCode();
    }

    /**
     * Get format with given position.
     * <p>
     * If thre is no format with such position then 
     * IndexOutOfBoundsException will be thrown.
     * 
     * @param i Position of the format.
     * @return The format in given position.
     * @see IndexOutOfBoundsException
     */
    public String getFormat(int i) {
    	return this.formats.get(i);
    }

    /**
     * Get Format Attributes.
     * <p>
     * Returns the attributes for the given format. If there are no such
     * attributes, then empty array will be returned.
     * <p>
     * If format doen't exists, then IllegalArgumentException will be thrown.
     * 
     * @param format Media format field value.
     * @return The format attributes array.
     */
    public Attribute[] getAttributes(String format) {
    	// The format must be listed on the m= line. Attributes match by their label. The result is
    	// an empty array when nothing matches, never null.
    	if (!this.formats.contains(format))
    		throw new IllegalArgumentException("Unknown media format ("+format+")");
    	
		List<Attribute> found = new ArrayList<Attribute>(3);
		
		if (this.attributes != null) {
			Iterator<Attribute> it = this.attributes.iterator();
			while (it.hasNext()) {
			    Attribute attr = it.next();
			    if (format.equals(attr.getLabel()))
					found.add(attr);
			}
		}
	
		return (Attribute[])found.toArray(new Attribute[0]);
    }

    /**
     * Get media description as SDP text.
     * <p>
     * Method constructs the media description SDP string.
     * 
     * @return The SDP text.
     * @see SessionDescription#toString()
     */
    public String toSdpString() {
	    // The m= line is written first because parseLines rejects any line that precedes it. Every
	    // line ends with CRLF.
	    StringBuffer sb = new StringBuffer();
	
	    sb.append("m=");
	    sb.append(getMediaLine());
	    sb.append("\r\n");
	    
	    if (this.information != null)
	    	sb.append("i=" + this.information + "\r\n");
	    
	    if (this.connections != null) {
	    	for (ConnectionField c : this.connections)
	    		sb.append(c.toSdpLine());
	    }

	    if (this.bandwidths != null) {
	    	for (BandwidthField b : this.bandwidths)
	    		sb.append(b.toSdpLine());
	    }
	    
	    if (this.key != null)
	    	sb.append("k=" + this.key.toString() + "\r\n");
	    
	    if (this.attributes != null) {
	    	for (Attribute t : this.attributes)
	    		sb.append(t.toSdpLine());
	    }
	    
	    return sb.toString();
    }

    /**
     * Get SDP media line.
     * <p>
     * Returns the media description line. The returned line does not have
     * the SDP m= or trailing CF LF. Returns the m= description line starting at the
     * media type word. For example: <br>
     * <blockquote><code>audio 49170/2 RTP/AVP 31 32</code></blockquote>
     * 
     * @see #toSdpString()
     * @return The media description line.
     */
    String getMediaLine() {
		// Example: mediaType audio, port 49170, portCount 2, protocol RTP/AVP and formats 31 and
		// 32 give "audio 49170/2 RTP/AVP 31 32". hashCode is derived from this line alone, so
		// attribute, connection and bandwidth lines do not affect it.
		StringBuffer sb = new StringBuffer();
		
		sb.append(this.mediaType);
		sb.append(" ");
		sb.append(this.port);
		if (this.portCount > 0) {
		    sb.append("/");
		    sb.append(this.portCount);
		}
		sb.append(" ");
		sb.append(this.protocol);
		
		if (this.formats != null) {
		    Iterator<String> it = this.formats.iterator();
		    while (it.hasNext()) {
			sb.append(" "+it.next());
		    }
		}
		
		return sb.toString();
    }
    
    /**
     * Get the media type.
     * 
     * @return Returns the mediaType.
     */
    public String getMediaType() {
        return this.mediaType;
    }

    /**
     * Get the port number.
     * 
     * @return Returns the port number.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Get the protocol.
     * 
     * @return Returns the protocol.
     */
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Set the media type
     * 
     * @param mediaType Sets the media type.
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Set port number.
     * 
     * @param port Sets the port number.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Set the transport protocol.
     * 
     * @param protocol Sets the transport protocol.
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

}
