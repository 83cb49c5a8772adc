package media.sdp;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * SDP time description.
 * <p>
 * Object represents the SDP time description field
 * value and its repeat times.
 * 
 * The session description keeps a list of time descriptions.
 * 
 * @see RepeatTime
 * @see SessionDescription#setTime(long,long)
 * @see SessionDescription#toString()
 */
public class TimeDescription implements Serializable {

    /** The time description repeat list. */
    private List<RepeatTime>	repeatTimes = null;

    /** The start time. */
    private long   startTime		= 0;

    /** The stop time. */
    private long   stopTime		= 0;

    /**
     * Default initialisation.
     */
    public TimeDescription() {
    }

    /**
     * Construct SDP time description from start and stop times.
     * <p>
     * Both the start and stop times are in second units.
     * 
     * @param start Time value in seconds.
     * @param stop  Time value in seconds.
     */
    public TimeDescription(long start, long stop) {
		this.startTime = start;
		this.stopTime  = stop;
    }

    /**
     * Construct SDP time description from string value.
     * <p>
     * Constructs the time description from SDP time string.
     * 
     * @param str SDP time string.
     * @see #toSdpString()
     * @see #TimeDescription(List)
     * @exception IllegalArgumentException Thrown if illegal time string.
     */
    public TimeDescription(String str) {
    	if (str == null || !str.startsWith("t="))
    		throw new IllegalArgumentException("illegal time (\""+str+"\")");
    	
    	// Exactly one space must separate the two numbers: "t=123 2340" gives start 123 and stop
    	// 2340. A trailing space or an extra field makes parseLong throw NumberFormatException.
    	int stopTimeStart = str.indexOf(" ", 2);
    	if (stopTimeStart < 0)
    		throw new IllegalArgumentException("illegal time (\""+str+"\")");
    	
    	this.startTime = Long.parseLong(str.substring(2,stopTimeStart));
    	this.stopTime  = Long.parseLong(str.substring(stopTimeStart+1));
    }

    /**
     * Construct SDP time description from SDP time description SDP text list.
     * <p>
     * Constructs the time description from SDP lines of time description string
     * that contains possible repeat strings.
     * 
     * @param lines SDP time string lines list.
     * @see #toSdpString()
     * @see #TimeDescription(String)
     */
    public TimeDescription(List<String> lines) {
    	// The first line must be the t= line and the rest r= lines, as SdpParser collects them. An
    	// empty list throws IndexOutOfBoundsException. The repeat list stays null when there are
    	// no r= lines.
    	this(lines.get(0));
    	int size = lines.size();
		if (size > 1) {
	    	this.repeatTimes = new LinkedList<RepeatTime>();
	    	
		    for (int i=1; i<size; i++) {
		    String line = lines.get(i);
		
		    this.repeatTimes.add(new RepeatTime(line));
			}
    	}
    }

	/**
	 * Get SDP time description string.
	 * <p>
	 * Returns the SDP time string with trailing CF LF.
	 * 
	 * @return The SDP time string line.
	 * @see #TimeDescription(String)
	 * @see SessionDescription#toString()
	 */
	public String toSdpString() {
	    return this.toString();
	}

    /**
     * Check is objects the same.
     * <p>
     * Model may present the same information even if the object is not equal,
     * the comparison is done on information.
     * 
     * @param obj Objec to compare to.
     * @return Returns true if objects are equal. False if not.
     */
    public boolean equals(Object obj) {
	if (obj == this)
	    return true;

	if (obj == null || !(obj instanceof TimeDescription))
	    return false;
	
	TimeDescription td = (TimeDescription)obj;
	
	// Equality compares the full text including r= lines, so descriptions that differ only in
	// repeats are unequal.
	return this.toString().equals(td.toString());
    }

    /**
     * Hashes the same text equals compares, so equal descriptions hash alike.
     */
    public int hashCode() {
	return this.toString().hashCode();
    }

    /**
     * Get time description value as SDP time string.
     * <p>
     * Returns the SDP time string with trailing CF LF, followed by
     * the repeat time lines. The returned string starts with "t=".
     * For example: <br>
     * t=123 2340 <br>
     * r=1 1000 30 100 <br>
     * r=2 2000 22 90<br>
     * 
     * @see SessionDescription#toString()
     * @see #toSdpString()
     * @return The SDP time string with its repeat lines.
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	
	    // Unlike the other toString methods here, this text keeps the t= prefix and trailing CRLF,
	    // because toSdpString returns it unchanged.
	    sb.append("t="+this.startTime+" "+this.stopTime+"\r\n");
	    
	    // If repeat times then add
	    if (this.repeatTimes != null && this.repeatTimes.size() > 0) {
	    	int size = this.repeatTimes.size();
	    	for (int i=0; i<size; i++)
	    		sb.append(this.repeatTimes.get(i).toSdpString());
	    }
	    
	    return sb.toString();
 	}


}
