/*
 * Maps codec index numbers to names: 0 to 5 each name one codec, 6 to 9 all give SILK, 999 gives
 * telephone-event and any other number gives null.
 */
package app.sdp;

public final class CodecNames {
	/**
	 * Gives the SDP encoding name, so 1 and 2 become PCMA and PCMU.
	 */
	public static final String sdpEncodingName(int enum_ish) {
		switch (enum_ish) {
		case 0:
			return "AMR" ;
		case 1:
			return "PCMA" ;
		case 2:
			return "PCMU" ;
		case 3:
			return "G722" ;
		case 4:
			return "G729" ;
		case 5:
			return "GSM";
		case 6:
		case 7:
		case 8:
		case 9:
			return "SILK";
		case 999:
			return "telephone-event" ;
		default:
			return null ;
		}
	}
	public static final String codecEnumName(int enum_ish) {
		switch (enum_ish) {
		case 0:
			return "AMR_NB" ;
		case 1:
			return "G711A" ;
		case 2:
			return "G711U" ;
		case 3:
			return "G722" ;
		case 4:
			return "G729" ;
		case 5:
			return "GSM";
		case 999:
			return "Telephone-Event";
		case 6:
		case 7:
		case 8:
		case 9:
			return "SILK";
		default:                     
			return null ;
		}
	}
}
