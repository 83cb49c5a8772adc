/*
 * Parses an SDP z= line into its tokens and writes them back, keeping each adjustment time and
 * offset as text.
 */
package media.sdp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Time zone adjustments of an SDP session (RFC 4566 5.11):
 * z=&lt;adjustment time&gt; &lt;offset&gt; &lt;adjustment time&gt; &lt;offset&gt; ... kept as given.
 */
public class Zone implements Serializable {

	private List<String> adjustments = new ArrayList<String>(2);

	public Zone(String line) {
		if (line == null || !line.startsWith("z="))
			throw new IllegalArgumentException("illegal zone (\"" + line + "\")");

		// Runs of whitespace of any length split tokens, so toString rejoins them with single
		// spaces.
		StringTokenizer tokenizer = new StringTokenizer(line.substring(2));
		while (tokenizer.hasMoreTokens()) {
			adjustments.add(tokenizer.nextToken());
		}

		// Tokens must come in time/offset pairs: "z=100 -1h" has two and passes, while a lone time
		// or an empty list throws.
		if (adjustments.size() == 0 || adjustments.size() % 2 != 0)
			throw new IllegalArgumentException("illegal zone (\"" + line + "\")");
	}

	public String toSdpLine() {
		// SDP lines end in CRLF.
		return "z=" + toString() + "\r\n";
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String a : adjustments) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(a);
		}
		return sb.toString();
	}
}
