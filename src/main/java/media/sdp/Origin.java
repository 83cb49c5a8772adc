package media.sdp;

import java.io.Serializable;

/**
 * SDP session description origin message.
 * <p>
 * The origin class contains the field information of user,
 * sessionId, version, networkType, addressType and address.
 * 
 * @see SessionDescription#toString()
 */
public class Origin implements Serializable, Cloneable {

    /** Value of address. */
    private String address	   = null;
    
    /** Value of addressType. */
    private String addressType = null;
    
    /** Value of sessionId. */
    private String sessionId   = null;
    
    /** Value of sessionVersion. */
    private String sessionVersion   = null;
    
    /** Value of networkType. */
    private String networkType = null;
    
    /** Value of username. */
    private String username	   = null;

    /**
     * Default initialisation.
     */
    public Origin() {
    }

    /**
    * Construct SDP origin from address information.
    * 
    * @param username       Username value.
    * @param sessionId      Session identifier value.
    * @param sessionVersion Session version value.
    * @param networkType    Network type value.
    * @param addressType    Address type value.
    * @param address        Address value.
    * @see #toSdpLine()
    */
    
    public Origin(String username,String sessionId, String sessionVersion, 
		  String networkType,String addressType, String address) {
	this.username       = username;
	this.sessionId      = sessionId;
	this.sessionVersion = sessionVersion;
	this.networkType    = networkType;
	this.addressType    = addressType;
	this.address        = address;
    }

    /**
     * Construct SDP origin from the SDP string.
     * <p>
     * Parses the given SDP origin field value and sets the field values to
     * this origin object.
     * 
     * @param str SDP text line string.
     * @exception IllegalArgumentException Thrown if illegal SDP string.
     * @see #toSdpLine()
     */
    public Origin(String str) {
    	if (str == null || !str.startsWith("o="))
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    	
    	int usernameEnd      = str.indexOf(" ", 2);
    	if (usernameEnd < 0)
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    	
    	int sessionIdStart   = usernameEnd + 1;
    	int sessionIdEnd     = str.indexOf(" ", sessionIdStart);
    	if (sessionIdEnd < 0)
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    	
    	int sessionVerStart  = sessionIdEnd + 1;
    	int sessionVerEnd    = str.indexOf(" ", sessionVerStart);
    	if (sessionVerEnd < 0)
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    	
    	int networkTypeStart = sessionVerEnd + 1;
    	int networkTypeEnd   = str.indexOf(" ", networkTypeStart);
    	if (networkTypeEnd < 0)
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    	
    	int addressTypeStart = networkTypeEnd + 1 ;
    	int addressTypeEnd   = str.indexOf(" ", addressTypeStart);
    	if (addressTypeEnd < 0)
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    	
    	// The address is everything after the fifth space, so it may itself contain spaces. It is
    	// trimmed like the other fields.
    	int addressStart     = addressTypeEnd + 1;
    	
    	// Each field is trimmed. Two consecutive spaces leave an empty field, which the check
    	// below rejects.
    	this.username       = str.substring(2,usernameEnd).trim();
    	this.sessionId      = str.substring(sessionIdStart,sessionIdEnd).trim();
    	this.sessionVersion = str.substring(sessionVerStart,sessionVerEnd).trim();
    	this.networkType    = str.substring(networkTypeStart,networkTypeEnd).trim();
    	this.addressType    = str.substring(addressTypeStart,addressTypeEnd).trim();
    	this.address        = str.substring(addressStart).trim();
    	
    	// Check field validity
    	if (this.username == null || this.username.length() == 0
    		|| this.sessionId == null || this.sessionId.length() == 0
    		|| this.sessionVersion == null || this.sessionVersion.length() == 0
    		|| this.networkType == null || this.networkType.length() == 0
    		|| this.addressType == null || this.addressType.length() == 0
    		|| this.address == null || this.address.length() == 0)
    		throw new IllegalArgumentException("illegal origin (\""+str+"\")");
    }
    
    /**
     * Method to compare two strings for difference, while handling null 
     * values.
     * <p>
     * Two null values are reported as differing, a null and a non-null
     * value are not.
     * 
     * @param s1 First string to compare or null.
     * @param s2 Second string to compare or null.
     * @return <code>True</code> if both are null or both are non-null and
     *         not equal, <code>False</code> otherwise.
     */
    private static final boolean differs(String s1, String s2) {
    	if (s1 == null)
    		return (s2 == null);
	
    	if (s2 == null)
    		return false;
	
    	return !s1.equals(s2);
    }

    /**
     * Get Address.
     * 
     * @return The address.
     */
    public String getAddress() {
	    return this.address;
    }

    /**
     * Get address type.
     * 
     * @return The address type.
     */
    public String getAddressType() {
	    return this.addressType;
    }

    /**
     * Clone session origin.
     * <p>
     * Clones session description origin object and returns it.
     * 
     * @return Session description origin.
     */
    public Object clone() throws CloneNotSupportedException {
	    // A shallow copy is enough because every field is an immutable String.
	    return (Origin) super.clone();
    }

    /**
     * Get SDP origin string.
     * <p>
     * Returns the origin field value as SDP string line.
     * 
     * @return The origin SDP line.
     * @see #Origin(String)
     * @see SessionDescription#toString()
     */
    public String toSdpLine() {
	    return "o=" + this.toString() + "\r\n";
    }

    /**
     * Compare two origin objects for equality.
     * <p>
     * Origin object may contain the same information as another origin but not
     * exactly the same. The comparison is done on the information presented and
     * is not exact.
     * 
     * @param obj The object to compare to.
     * @return <code>True</code> if the objects are equal or <code>False</code> if not.
     */
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;
	
	if (obj == null || !(obj instanceof Origin))
	    return false;
	
	Origin origin = (Origin)obj;
	
	// Equality compares the space-joined field text. hashCode hashes the same text, so equal
	// origins hash alike.
	return this.toString().equals(origin.toString());
    }

    /**
     * Is origin from different session.
     * <p>
     * Compares the session identifier and session version of two origins.
     * If the given origin is null or either value differs, the method 
     * returns <code>True</code>. Otherwise the method returns 
     * <code>False</code>.
     * 
     * @param origin The origin object to compare.
     * @return <code>True</code> if session is different.
     */
    public boolean isDifferentSession(Origin origin) {
    	// Only the session id and session version are compared. Username, network type, address
    	// type and address are ignored.
    	if (origin == null)
    		return true;
	
    	if (differs(origin.sessionId,this.sessionId))
    		return true;
	
    	if (differs(origin.sessionVersion,this.sessionVersion))
    		return true;
	
    	return false;
    }

    /**
     * Get hash code.
     * <p>
     * For the equal objects the method returns the same hash code.
     * 
     * @return Object hash code.
     */
    public int hashCode() {
	return this.toString().hashCode();
    }

    /**
     * Get origin field value.
     * <p>
     * Returns the origin field value as string. The returned string does not
     * have the SDP o= or trailing CF LF.
     * 
     * @see SessionDescription#toString()
     * @see #toSdpLine()
     * @return The origin field value.
     */
    public String toString() {
		return this.username   + " " + this.sessionId   + " " +
		       this.sessionVersion + " " + this.networkType + " " +
		       this.addressType + " " + this.address;
    }
    
}
