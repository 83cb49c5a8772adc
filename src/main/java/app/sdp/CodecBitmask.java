/*
 * Converts between comma-separated payload type numbers and an int bitmask in which number n sets
 * bit n; formatting reads only bits 0 to 7.
 */
package app.sdp;

import java.util.StringTokenizer;

public final class CodecBitmask {
	private static final int[] bits = {
		1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80
	};
	/**
	 * Null gives 0, and a repeated number adds its bit twice, so "1,1" yields 4, the same as "2".
	 */
	public static int parseBitmask(String input) {
		if (input == null) {
			return 0;
		}
		int bitmask = 0;
		StringTokenizer st = new StringTokenizer(input, ",") ;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim() ;
			int payloadType = Integer.parseInt(token) ;
			bitmask += 1 << payloadType ;
		}
		return bitmask ;
	}
	/**
	 * For example, 0x05 formats as "0,2", and any set bits above 7 are ignored.
	 */
	public static String formatBitmask(int bitmask) {
		if (bitmask == 0) {
			return null ;
		} else if (bitmask == 0xff) {
			// wildcard
			return "" ;
		} else {
			StringBuffer sb = new StringBuffer() ;
			boolean leading = true ;
			for (int i = 0 ; i < bits.length ; i++) {
				if ((bitmask & bits[i]) != 0) {
					if (! leading) {
						sb.append(",") ;
					} else {
						leading = false ;
					}
					sb.append(i) ;
				}
			}
			return sb.toString() ;
		}
	}
}
