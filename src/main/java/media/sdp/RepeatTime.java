package media.sdp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * SDP time description repeat time.
 * <p>
 * Each repeat description has at least one offset,
 * under TimeDescription.
 * 
 * @see TimeDescription 
 */
public class RepeatTime implements Serializable {

    /** The time active duration. */
    private String activeDuration	= null;

    /** The repeat interval. */
    private String repeatInterval	= null;

    /** The offsets. */
    private List<String> 	   offsets		= new ArrayList<String>(1);

    /**
     * Default initialisation.
     */
    public RepeatTime() {
    }

    /**
     * Construct SDP time description repeat time from string value.
     * <p>
     * Constructs the repeat time from SDP time repeat string.
     * 
     * @param str SDP time repeat string.
     * @see #toSdpString()
     */
    public RepeatTime(String str) {
    	if (str == null || !str.startsWith("r="))
    		throw new IllegalArgumentException("illegal repeat time (\""+str+"\")");
    	
    	// At least three space-separated values must follow r=: the interval, the active duration,
    	// and one or more offsets.
    	int activeDurStart   = str.indexOf(" ", 2);
    	if (activeDurStart < 0)
    		throw new IllegalArgumentException("illegal repeat time (\""+str+"\")");
    	
    	int repeatIntStart   = activeDurStart + 1;
    	int repeatIntEnd     = str.indexOf(" ", repeatIntStart);
    	
    	if (repeatIntEnd < 0)
    		throw new IllegalArgumentException("illegal repeat time (\""+str+"\")");
    	
    	// Example: "r=7d 1h 0 25h" gives repeatInterval "7d", activeDuration "1h" and offsets "0"
    	// and "25h". Values stay strings, so unit suffixes such as d and h are kept as written.
    	this.repeatInterval  = str.substring(2,activeDurStart);
    	this.activeDuration  = str.substring(activeDurStart+1,repeatIntEnd);
	
    	StringTokenizer tokenizer = new StringTokenizer(str.substring(repeatIntEnd+1));
		while(tokenizer.hasMoreTokens()) {
	    	String t = tokenizer.nextToken();
	    	if (t != null && t.trim().length() > 0)
	    		this.offsets.add(t);
		}
		
	    // At least one offset is required. A line ending in a space after the duration, with no
	    // offset, fails here.
	    if (this.offsets.size() <= 0)
	    	throw new IllegalArgumentException("illegal repeat time (\""+str+"\")");
    }
    
	/**
	 * Get SDP time description repeat time string.
	 * <p>
	 * Returns the SDP time repeat time string with trailing CF LF.
	 * SDP time repeat string starts with "r=".
	 * 
	 * @return The SDP time repeat time string line.
	 * @see #RepeatTime(String)
	 * @see SessionDescription#toString()
	 */
	public String toSdpString() {
	    return "r="+toString()+"\r\n";
	}
	
    /**
     * Check are the objects the same.
     * <p>
     * Objects may present the same information even if the object
     * is not equal.
     * 
     * @param obj Objec to compare to.
     * @return Returns true if objects are equal. False if not.
     */
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;

	if (obj == null || !(obj instanceof RepeatTime))
	    return false;
	
	RepeatTime rt = (RepeatTime)obj;
	
	// Equality and hashCode compare the rebuilt text, so extra spaces between offsets in the input
	// do not matter.
	return this.toString().equals(rt.toString());
    }

    /**
     * Get hash code of the object.
     * <p>
     * For equal objects the hash code is the same
     * for comparison.
     * 
     * @return The hash code.
     */
    public int hashCode() {
	return this.toString().hashCode();
    }
	
    /**
     * Get time repeat time value as SDP repeat time string.
     * <p>
     * Returns the SDP time repeat string without trailing CF LF and 
     * without r=.
     * <p>
     * For example: interval=7d active=2h offsets=0h,25h
     * the time repeat string returned is:
     * "7d 2h 0h 25h"
     * 
     * @see SessionDescription#toString()
     * @see #toSdpString()
     * @return The SDP repeat time string without r=.
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	
	    // Written in parse order, interval first, so the output parses back to an equal object.
	    sb.append(this.repeatInterval);
	    sb.append(" ");
	    sb.append(this.activeDuration);
	    
    	Iterator<String> i = this.offsets.iterator();
	    while (i.hasNext()) {
	    	sb.append(" ");
	    	sb.append(i.next());
	    }
	    
	    return sb.toString();
	}    
}
