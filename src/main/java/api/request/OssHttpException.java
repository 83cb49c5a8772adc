package api.request;

import app.http.BaseHttpClient.ResultCode;
import app.http.HttpException2;

/**
 * HTTP Exception
 * 
 * @description
 * Http Exception have a reason and message. In this class, the instance also has
 * IfId of the requested API.
 */
public class OssHttpException extends HttpException2 {

	public enum IfId {

		/**
		 * NULL with code 0 marks an exception whose originating API was never set.
		 */
		NULL(0,"Unknown"),

		ID_1_1(1,"DispRgtKyk"),

		ID_1_3(2,"GetIpDnwBng"),

		ID_1_5(3,"SearchAddr"),

		ID_1_7(4,"RgtKyk"),

		ID_1_9(5,"IpDnwBngAuth"),

		ID_3_1(6,"DispInitSetBegin"),

		ID_3_3(7,"InitSet"),

		ID_3_5(8,"RgtHonPwd"),

		ID_3_7(9,"StartKnrMnu"),

		ID_3_11(10,"UpdateUsrInf"),

		ID_3_13(11,"UpdateAuthInf"),

		ID_3_19(12,"UpdateUsrCardInf"),

		ID_3_28(13,"SykiSkyInf"),

		ID_3_21(14,"DeleteKyk"),

		ID_3_23(15,"TelCallAuth"),

		ID_3_25(16,"TelCallHkko")

		;

		// code number
		private int code;

		// label string
		private String label;

        /**
         * Enum constructor
         * 
         * @param code       code number
         * @param label      label string of a code
         */
		private IfId(int code, String label) {
			this.code = code;
			this.label = label;
		}

		/**
		 * Get code value.
		 * 
		 * @return code value.
		 */
		public int getCode() {
			return code;
		}

	}

	/**
	 * This stays NULL unless setIfId is called, so toString never prints a null IfId by default.
	 */
	private IfId ifId = IfId.NULL;

	public OssHttpException(ResultCode reason) {
		super(reason);
	}

	public OssHttpException(ResultCode reason, String message) {
		super(reason, message);
	}

	public OssHttpException(ResultCode reason, Throwable e) {
		super(reason, e);
	}

	public OssHttpException(ResultCode reason, String message, Throwable e) {
		super(reason, message, e);
	}

	public OssHttpException(ResultCode reason, int statusCode, String message, Throwable e) {
		super(reason, statusCode, message, e);
	}

	public IfId getIfId() {
		return this.ifId;
	}

	public void setIfId(IfId ifId) {
		this.ifId = ifId;
	}

	@Override
	public String toString() {
		
		StringBuilder b = new StringBuilder();
		// The output reads like OssHttpException=[IfId=[ID_1_1],reason=[...],statusCode=[404],...]
		// with the optional parts omitted.
		b.append("OssHttpException=[");

		b.append("IfId=[" + getIfId() + "],");
		b.append("reason=[" + getReason() + "],");
		// A status code of -1 is left out of the text, and so is a null message or cause.
		if (getStatusCode() != -1) {
			b.append("statusCode=[" + getStatusCode() + "],");
		}
		if (getMessage() != null) {
			b.append("msg=[" + getMessage() + "],");
		}
		if (getCause() != null) {
			b.append("cause=[" + getCause().getStackTrace() + "]");
		}
		
		b.append("]");

		return b.toString();
	}

}
