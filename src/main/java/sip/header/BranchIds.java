package sip.header;

import app.util2.LoggerFactory;
import log.Logger;
import sip.SipRequest;
import crypto.HashUtil;
import random.RandomUtil;

/**
 * Builds Via branch values, either random or derived from request fields.
 */
public class BranchIds {
	private static final Logger LOG = LoggerFactory.forClass(BranchIds.class);

	/**
	 * Computes a branch value from the request's headers.
	 *
	 * @param sipRequest request to compute the branch for.
	 * @return branch value.
	 */
	public static String computeBranch(SipRequest sipRequest) {

		StringBuffer buffer = new StringBuffer();
		// 201457719 and 65590 are the knownCodes values for "proxy-require" and
		// "proxy-authorization".
		HeaderField railField = sipRequest.getHeaderEntry(201457719);
		if (railField != null) {
			int railCount = railField.size();
			for (int i = 0; i < railCount; i++) {
				buffer.append(((TokenValue) railField.resolveValueAt(i)).getValue());
				buffer.append(":");
			}
		}

		HeaderField authField = sipRequest.getHeaderEntry(65590);
		if (authField != null) {
			int authCount = authField.size();
			for (int i = 0; i < authCount; i++) {
				buffer.append(authField.resolveValueAt(i));
				buffer.append(":");
			}
		}

		// Missing tags become fixed markers, so requests without tags still give a stable hash.
		String toTag = sipRequest.getTo().getTag();
		if (toTag == null) {
			buffer.append("nullToTag");
			buffer.append(":");
		} else {
			buffer.append(toTag);
			buffer.append(":");
		}

		String fromTag = sipRequest.getFrom().getTag();
		if (fromTag == null) {
			buffer.append("nullFromTag");
			buffer.append(":");
		} else {
			buffer.append(fromTag);
			buffer.append(":");
		}

		buffer.append(sipRequest.getCallId());
		buffer.append(":");

		// Request-URIの全bodyをbranchの計算に用いる.
		buffer.append(sipRequest.getUri2().toString());
		buffer.append(":");

		ViaHeader viaHeader = sipRequest.getViaHeader();
		if (viaHeader != null) {
			buffer.append(viaHeader.toString());
			buffer.append(":");
		}

		// The getExpires value is hashed only when positive. Otherwise a warning with a stack
		// trace is logged and nothing is appended.
		long cseq = sipRequest.getExpires();
		if (cseq <= 0)
			LOG.warn("Illegal request. No CSeq", new Throwable());
		else
			buffer.append(cseq);

		// The same request fields always give the same branch, so a resent stateless request keeps
		// its branch.
		return "z9hG4bK" + HashUtil.hash(buffer.toString());
	}

	/**
	 * Returns request branch id.
	 *
	 * @param sipRequest request to create the branch for.
	 * @param createStatelessBranch true if stateless branch should be generated.
	 * @return branch id
	 */
	public static String branchFor(SipRequest sipRequest, boolean createStatelessBranch) {
		// stateless な場合.
		if (createStatelessBranch)
			return computeBranch(sipRequest);

		// Not derived from the request fields.
		return "z9hG4bK" + RandomUtil.randomString();
	}
}
