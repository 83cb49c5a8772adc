package media.sdp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * SDP parser.
 * <p>
 * Parser to parse the given SDP string. The parser makes no
 * accurate checkings against the grammar but will detect gross errors.
 */
public class SdpParser {

    /**
	 * Parse SDP text from the input <code>Reader</code>. 
	 * <p>
	 * Lines before the first v= line are skipped. A media block that fails
	 * to parse is skipped, except for the last one.
	 * 
	 * @param input The reader to read the sdp text.
	 * @return The session description object.
	 * @exception IOException If io error.
	 * @exception IllegalArgumentException Thrown if illegal or missing SDP message.
	 */
	public static SessionDescription parse(Reader input) throws IOException {
	    SessionDescription s = new SessionDescription();
	    String current = null;
	
	    // -1 remains only if parsing aborts before a v= line is read. The value from v= replaces
	    // it.
	    s.setVersion(-1);
	
	    //
	    // Read the sdp text line by line.
	    //
	    BufferedReader br = new BufferedReader(input);
	    try {
			// Version
			//
			// v=0
			//
			for (;;) {
			    // Lines before the first v= line are ignored. Reaching end of input first means
			    // there is no SDP.
			    current = br.readLine();
			    
			    if (current == null)
					throw new IllegalArgumentException("SDP message not found.");
			    
			    if (current.startsWith("v="))
					break;
			}
			s.setVersion(Integer.parseInt(current.substring(2).trim()));
			
			// Origin
			//
			// o=<username> <session id> <version> <network type> <address type> <address>
			//
			current = br.readLine();
			// The o= and s= lines must follow v= directly, with no other line between them.
			s.setOrigin(new Origin(current));
		
			// Session name
			//
			// s=<session name>
			//
			current = br.readLine();
			s.setSessionName(current.substring(2).trim());
			
			current = br.readLine();
		    // Optional session fields are matched only in the fixed order i, u, e, p, c, b. A
		    // field out of this order reaches the time section and is rejected by TimeDescription.
		    if (current.startsWith("i=")) {
				//
				// i=<session information>
				//
				s.setInformation(current.substring(2).trim());
			
				current = br.readLine();
		    }
		    
		    if (current.startsWith("u=")) {
				//
				// u=<uri>
				//
				s.setUri(current.substring(2).trim());
				
				current = br.readLine();
		    }
		    
		    if (current.startsWith("e=")) {
				do {
				    //
				    // e=<email address>
				    //
				    s.addEmail(current.substring(2).trim());
				
				    current = br.readLine();
				} while(current.startsWith("e="));
		    }

		    if (current.startsWith("p=")) {
				do {
				    //
				    // p=<phone number>
				    //
				    s.addPhone(current.substring(2).trim());
				
				    current = br.readLine();
				} while(current.startsWith("p="));
		    }
		    
		    if (current.startsWith("c=")) {
				//
				// c=<network type> <address type> <connection address>
				//
				s.setConnection(new ConnectionField(current));
				
				current = br.readLine();
		    }
		    
		    if (current.startsWith("b=")) {
				do {
				    //
				    // b=CT:64
				    //
				    s.addBandwidth(new BandwidthField(current));
				    
				    current = br.readLine();
				} while(current.startsWith("b="));
		    }
		    
		    //
		    // One or more "Time Description" lines:
		    //
		    // t=<start time> <stop time>
		    //
		    List<String> d = new ArrayList<String>(1);
		    for (;;) {
				// The first line here must be t=. Following r= lines join the current time
				// description, and each further t= line starts a new one.
				d.add(current);
				
				current = br.readLine();
				
				// End of input becomes an empty string so the startsWith tests below need no null
				// check.
				if (current == null)
				    current = "";
				
				// If continue repeat line then add it.
				if (current.startsWith("r="))
				    continue;
				
				// If continue with new time line then add it.
				else if (current.startsWith("t=")) {
				    // Add the finished time description.
				    s.addTimeDescription(new TimeDescription(d));
				    d.clear();
				    continue;
				}
				break;
		    }
		    s.addTimeDescription(new TimeDescription(d));
		    d.clear();
		    
		    if (current.startsWith("z=")) {
		    	//
		    	// z=<adjustment time> <offset> <adjustment time> <offset> ...
		    	//
		    	Zone z = new Zone(current);
		    	s.setZone(z);
		    	
		    	current = br.readLine();
		    	if (current == null)
		    		current = "";
		    }
		    
		    if (current.startsWith("k=")) {
		    	//
		    	// k=<method>:<encryption key>
		    	//
		    	EncryptionField f = new EncryptionField(current);
		    	s.setKey(f);
		    	
		    	current = br.readLine();
		    	if (current == null)
		    		current = "";
		    }
		
		    if (current.startsWith("a=")) {
		    	do {
		    		//
		    		// a=recvonly
		    		//
		    		Attribute a = new Attribute(current);
		    		s.addAttribute(a);
		    		
		    		current = br.readLine();
		    		if (current == null)
		    			current = "";
		    	} while(current.startsWith("a="));
		    }
		    
		    d.clear();
		    for (;;) {
		        // A blank line or end of input ends the SDP, and lines after it are not read. Each
		        // m= line closes the block collected before it.
		        if (current.length() > 0)
		    	d.add(current);
		        
		        current = br.readLine();
		        if (current == null)
		    		current = "";
		        
				if (current.length() == 0) {
				    s.addMediaDescription(new MediaDescription(d));
				    d.clear();
				    break;
				} else if (current.startsWith("m=")) {
				    // A block that fails before another m= line is dropped. The last block, added
				    // above, is not caught, so its error propagates.
				    try {
				    	s.addMediaDescription(new MediaDescription(d));
				    } catch (IllegalArgumentException ex) {
				    	// Skip a media block that fails to parse.
				    }
				    d.clear();
				}
		    }

	    } finally {
		// Closing the BufferedReader also closes the caller's reader.
		br.close();	
	    }
	    
	    return s;
	}

    /**
     * Parse SDP text.
     * <p>
     * Parse the given SDP text and return the session description object.
     * 
     * @param sdp The SDP text to parse.
     * @return The session description object
     * @exception IOException If io error.
     * @exception IllegalArgumentException Thrown if illegal or missing SDP message.
     */
	public static SessionDescription parseString(String sdp) throws IOException {
		StringReader sr = new StringReader(sdp);
		try {
		    return parse(sr);
		} finally {
		    sr.close();
		}
	}

	/**
     * Parse SDP text.
     * <p>
     * Parse the given SDP text and return the session description object.
     * 
     * @param data The SDP text bytes to parse.
     * @return The session description object
     * @exception IOException If io error.
     * @exception IllegalArgumentException Thrown if illegal or missing SDP message.
     */
	public static SessionDescription parseBytes(byte[] data) throws IOException {
		// Uses the platform default charset, as SessionDescription.toBytes does.
		String sdp = new String(data);
		return SdpParser.parseString(sdp);
	}

}
