/*
 * Holds a set of SIP method codes, kept in ascending numeric order and free of duplicates. Text
 * input is split on commas, trimmed, and mapped through SipMethods.parseMethod; toString maps each
 * code back through SipMethods.methodName and joins the names with commas. Every method that reads
 * or changes the set synchronizes on the instance.
 */
package sip.header;

import parser.ParseException2;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import sip.SipMethods;
import app.sip.util.Parsable;

public class IdSetHeader extends HeaderValueBase implements Parsable {
	private TreeSet<Integer> codes = new TreeSet<Integer>();

	/**
	 * Creates a new IdSetHeader instance.
	 *
	 * @param value comma separated method names
	 * @exception ParseException2
	 */
	public IdSetHeader(String value) throws ParseException2 {
		super();
		parseCodes(value);
	}

	/**
	 * Creates a new IdSetHeader instance.
	 *
	 * @param values method codes
	 */
	public IdSetHeader(int... values) {
		super();
		for (int value : values) {
			codes.add(value);
		}
	}

	public synchronized void addCode(int code) {
		codes.add(code);
	}

	public synchronized void addCodeByName(String code) throws ParseException2 {
		this.codes.add(SipMethods.parseMethod(code));
	}

	public synchronized void parseCodes(String str) throws ParseException2 {
		// StringTokenizer skips empty runs between consecutive commas. If parseMethod fails
		// partway through, the codes parsed before the failure stay in the set.
		StringTokenizer st = new StringTokenizer(str, ",");
		while (st.hasMoreTokens()) {
			String nextToken = st.nextToken();
			addCodeByName(nextToken.trim());
		}
	}

	public synchronized void addAllCodes(IdSetHeader another) {
		this.codes.addAll(another.codes);
	}

	@Override
	public synchronized IdSetHeader clone() {
		IdSetHeader header = (IdSetHeader) super.clone();
		synchronized (header) {
			header.codes = new TreeSet<Integer>();
			header.codes.addAll(codes);
		}
		return header;
	}

	public synchronized boolean containsCode(int code) {
		return codes.contains(code);
	}

	@Override
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();

		boolean first = true;
		Iterator<Integer> iterator = codes.iterator();
		while (iterator.hasNext()) {
			if (!first)
				sb.append(",");

			sb.append(SipMethods.methodName(iterator.next().intValue()));
			first = false;
		}
		return sb.toString();
	}
}
