/*
 * Classifies an HTTP response held as a map of named string fields. resolveResult reads the resCd
 * and errCd fields and turns them into a ResultCode. To do so it checks four tables supplied by a
 * subclass: valid response codes, exceptional response codes, allowed error codes per response
 * code, and exceptional error codes. The parsed enums are cached in fields, and getResponseCode
 * and getErrorCode return those cached values, so they are only meaningful after resolveResult has
 * reached the matching step. The map is shared with the caller: lookup and put read and write it
 * directly. isValid checks the map against a static rule list.
 */
package api.response;

import app.settings.CharTypeLookup;
import app.settings.ResponseValidator;
import app.settings.ValidationRule;
import com.garrebex.voip.android.sdk050voip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.Logger;

/**
 * HTTPレスポンス処理系の基底となるクラス。
 * 
 */
public abstract class BasicOssHttpResponse
{
	/** ログ出力用タグ。 */
	private static final String HEAD = "BasicOssHttpResponse";

	/** レスポンスコードの項目名。 */
	private static final String RESP_FIELD_RESPONSE_CODE = "resCd";

	/** レスポンスメッセージの項目名。 */
	private static final String RESP_FIELD_RESPONSE_MESSAGE = "resMsg";

	/** エラーコードの項目名。 */
	private static final String RESP_FIELD_ERR_CODE = "errCd";

	/** レスポンス情報テーブル. */
	private HashMap<String, Object> responseMap;

	/** レスポンスコード. */
	private ResponseCode responseCode;
	
	/** エラーコード. */
	private ErrorCode errorCode;

	/** 入力値検証用のフィールド検証ルールの雛形。 */
	protected static List<ValidationRule> fieldSpecs = new ArrayList<ValidationRule>(1);
	
	static {
		// Runs once when the class loads. The rule for resMsg, with bounds 0 and 128 and the
		// ZENKAKU char type, goes into a protected static list shared by every instance and
		// subclass, and isValid passes that same list to the validator on each call.
		fieldSpecs.add(
				new ValidationRule("resMsg", true, true, 0, 128, CharTypeLookup.CharType.ZENKAKU));
	}
	
	/**
	 * コンストラクタ。
	 * 
	 * @param responseMap HTTPレスポンスデータの情報を格納するMap。
	 */
	public BasicOssHttpResponse(HashMap<String, Object> responseMap)
	{
		// The caller's map is kept by reference. Later changes the caller makes are seen by
		// lookup, and put writes back into the caller's map.
		this.responseMap = responseMap;
	}
	
	/**
	 * 指定された値のリストを指定の集合に追加する。
	 * 
	 * @param set 値を追加する対象となる集合。
	 * @param values 追加する値。
	 */
	protected static synchronized <T> void addAll(Set<T> set, T[] values)
	{
		// Duplicate values collapse in the set. A null array throws NullPointerException. Being
		// static synchronized, concurrent calls lock the class object, which guards only calls
		// made through this method.
		for (T value: values) {
			set.add(value);
		}
	}
	

	/**
	 * 結果コードを求める。
	 * 
	 * @return 結果コード。
	 */
	public ResultCode resolveResult()
	{
		String responseCodeText = getResponseCodeText();
		
		// A missing or empty resCd must be caught before Enum.valueOf, because valueOf(null)
		// throws NullPointerException, which the catch below would not handle.
		if (responseCodeText == null || responseCodeText.length() == 0) {
			Logger.log(HEAD, "Critical error. Response code is null or empty.");
			return ResultCode.NO_RESP_CD;
		}
		
		try {
			// valueOf needs the exact constant name. For example, "E3015" gives E3015, while
			// "e3015" or "X1" throws and yields UNEXPECTED_RESP_CD. On that path the cached
			// responseCode keeps its earlier value.
			responseCode = ResponseCode.valueOf(getResponseCodeText());
		} catch (IllegalArgumentException e) {
			Logger.log(HEAD, "Critical error. Invalid response code. ResposneCode=[" + getResponseCodeText() + "]");
			return ResultCode.UNEXPECTED_RESP_CD;
		}
		
		// Success returns before any subclass table is consulted, so a subclass need not list
		// N0000 for it to pass. errorCode is left untouched.
		if (responseCode == ResponseCode.N0000) {
			Logger.log(HEAD, "Success resopnse. ResponseCode=[" + responseCode + "]");
			return ResultCode.NO_ERR;
		}
		
		// getValidResponseCodes must return a non-null set, since it is used without a null check.
		// The exceptional and allowed-error tables may be null and are then treated as empty.
		Set<ResponseCode> validResponseCodes = getValidResponseCodes();
		Set<ResponseCode> exceptionalResponseCodes = getExceptionalResponseCodes();

		// A code known to the enum but absent from the subclass set is still rejected. With
		// DefaultOssResponse, W0000 or E1021 gives UNEXPECTED_RESP_CD.
		if (!validResponseCodes.contains(responseCode)) {
			Logger.log(HEAD, "Critical error. Invalid response code. ResposneCode=[" + responseCode + "]");
			return ResultCode.UNEXPECTED_RESP_CD;
		}

		// The exceptional check comes before the critical check, so a code in both groups gives
		// EXCEPTIONAL_RESP_CD. In DefaultOssResponse, E4000 takes this branch. By contrast, E9001
		// passes it and then gives CRITICAL_RESP_CD below.
		if (exceptionalResponseCodes != null && exceptionalResponseCodes.contains(responseCode)) {
			Logger.log(HEAD, "Exceptional response code. ResponseCode=[" + responseCode + "]");
			return ResultCode.EXCEPTIONAL_RESP_CD;
		}

		
		if (responseCode.isCritical()) {
			Logger.log(HEAD, "Critical error. Critical response code. ResposneCode=[" + responseCode + "]");
			return ResultCode.CRITICAL_RESP_CD;
		}

		Map<ResponseCode, Set<ErrorCode>> allowedErrorCodes = getAllowedErrorCodes();
		
		// errCd is read only for response codes that are keys of the allowed-error map. Every
		// other valid, non-critical code, such as E2000 in DefaultOssResponse, ends here as
		// NORMAL_RESP_CD.
		if (allowedErrorCodes == null || (!allowedErrorCodes.containsKey(responseCode))) {
			Logger.log(HEAD, "Normal error response code. ResponseCode=[" + responseCode + "]");
			return ResultCode.NORMAL_RESP_CD;
		}

		String errorCodeText = getErrorCodeText();
		
		// Once a response code is mapped, an error code is required, and its absence is reported
		// separately from an unparseable one.
		if (errorCodeText == null || errorCodeText.length() == 0) {
			Logger.log(HEAD, "Critical error. Error code is null or empty. ResponseCode=[" + responseCode + "]");
			return ResultCode.NO_ERR_CD;
		}

		try {
			errorCode = ErrorCode.valueOf(errorCodeText);
		} catch (IllegalArgumentException e) {
			Logger.log(HEAD, "Critical error. Invalid error code. ErrorCode=[" + getErrorCodeText() + "]");
			return ResultCode.UNEXPECTED_ERR_CD;
		}

		// The map value for a mapped response code must be a non-null set, or the contains call
		// below throws NullPointerException.
		Set<ErrorCode> allowedErrors = allowedErrorCodes.get(responseCode);
		Set<ErrorCode> exceptionalErrorCodes = getExceptionalErrorCodes();
		
		// Membership is checked per response code. In DefaultOssResponse, E3015 with E0021 gives
		// UNEXPECTED_ERR_CD, even though E0021 is a valid enum constant.
		if (!allowedErrors.contains(errorCode)) {
			Logger.log(HEAD, "Critical error. Invalid error code. ErrorCode=[" + errorCode + "]");
			return ResultCode.UNEXPECTED_ERR_CD;
		}
		
		// As with response codes, exceptional wins over critical. For example, E3015 with E0351
		// gives EXCEPTIONAL_ERR_CD, and E3015 with E0391 falls through to CRITICAL_ERR_CD.
		if (exceptionalErrorCodes != null && exceptionalErrorCodes.contains(errorCode)) {
			Logger.log(HEAD, "Exceptional error code. ErrorCode=[" + errorCode + "]");
			return ResultCode.EXCEPTIONAL_ERR_CD;
		}

		
		if (errorCode.isCritical()) {
			Logger.log(HEAD, "Critical error. Critical error code. ErrorCode=[" + errorCode + "]");
			return ResultCode.CRITICAL_ERR_CD;
		}

		// Reached only by an allowed, non-exceptional, non-critical error code, such as E0901
		// under E3015 in DefaultOssResponse.
		Logger.log(HEAD, "Normal error error code. ErrorCode=[" + errorCode + "]");
		return ResultCode.NORMAL_ERR_CD;
	}

	/**
	 * 例外扱いとするエラーコード群を取得する。
	 * 
	 * @return ResultCode#EXCEPTIONAL_ERR_CD として扱うエラーコードの集合。
	 */
	protected abstract Set<ErrorCode> getExceptionalErrorCodes();

	/**
	 * 例外扱いとするレスポンスコード群を取得する。
	 * 
	 * @return ResultCode#EXCEPTIONAL_RESP_CD として扱うレスポンスコードの集合。
	 */
	protected abstract Set<ResponseCode> getExceptionalResponseCodes();

	/**
	 * エラーコードを取得する。エラーコードが解析されていない場合は、{@code null}。
	 * 
	 * @return エラーコード。
	 */
	public ErrorCode getErrorCode()
	{
		// This is null until resolveResult parses an errCd. It is never cleared, so a later
		// resolveResult that returns earlier leaves the previous value in place.
		return this.errorCode;
	}
	
	/**
	 * 許容エラーコード群を取得する。
	 * 
	 * @return レスポンスコードと当該レスポンスで可能性があるエラーコードとのペアマッピング。
	 * (レスポンスコードに対して可能性のあるエラーコードが存在しない場合、マッピングは存在しない。)
	 * 
	 */
	protected abstract Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes();

	/**
	 * エラーコードを取得する。
	 * 
	 * @return エラーコード。
	 */
	public String getErrorCodeText()
	{
		// Returns the raw text, or null if the field is absent. It is read again from the map on
		// each call.
		return lookup(RESP_FIELD_ERR_CODE);
	}


	/**
	 * 整数値を取得する。
	 * 
	 * @param key レスポンス情報の項目名。
	 * @return 整数値。値が存在しない(=null or 空文字)場合にはnull。
	 */
	public Integer getIntValue(String key)
	{
		String text = lookup(key);
		
		// "007" gives 7. Non-numeric text such as "12a" throws NumberFormatException, and a
		// non-String map value fails inside lookup.
		return (text == null || text.length() == 0) ? null : Integer.parseInt(text);
	}

	/**
	 * レスポンス情報テーブルを取得する。
	 * 
	 * @return レスポンス情報テーブル。
	 */
	public HashMap<String, Object> getResponseMap()
	{
		// Returns the live map, not a copy, so edits made through it affect this response.
		return responseMap;
	}


	/**
	 * レスポンスコードを取得する。
	 * 
	 * @return レスポンスコード。
	 */
	public ResponseCode getResponseCode()
	{
		// This is null until resolveResult parses a resCd. A null or empty resCd on a later call
		// does not reset it.
		return responseCode;
	}
	
	/**
	 * 有効なレスポンスコードを取得する。
	 * 
	 * @return 有効なレスポンスコードの集合。	
	 */
	protected abstract Set<ResponseCode> getValidResponseCodes();

	/**
	 * レスポンスコードを取得する。
	 * 
	 * @return 文字列としてのレスポンスコード。
	 */
	public String getResponseCodeText()
	{
		return lookup(RESP_FIELD_RESPONSE_CODE);
	}

	/**
	 * レスポンスメッセージを取得する。
	 * 
	 * @return レスポンスメッセージ。
	 */
	public String getResponseMessage()
	{
		return lookup(RESP_FIELD_RESPONSE_MESSAGE);
	}

	/**
	 * 値を参照する。
	 * 
	 * @param key レスポンス情報の項目名。
	 * @return 値。
	 */
	public String lookup(String key)
	{
		// Absent keys give null. Any value stored as something other than a String throws
		// ClassCastException here.
		return (String) responseMap.get(key);
	}

	/**
	 * 値を設定する。
	 * 
	 * @param key レスポンス情報の項目名。
	 * @param valueText 値。
	 */
	public void put(String key, String valueText)
	{
		// Changing resCd or errCd here does not refresh the cached enums. resolveResult must be
		// called again for getResponseCode and getErrorCode to reflect the change.
		responseMap.put(key, valueText);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// Built from the raw field texts, so it works before resolveResult and with unparseable
		// codes. Absent fields print as null.
		sb.append("OssHttpResopnse=[");
		sb.append("respCode=[").append(getResponseCodeText()).append("],");
		sb.append("respMsg=[").append(getResponseMessage()).append("],");
		sb.append("errCode=[").append(getErrorCodeText()).append("]");
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * 当該レスポンスが有効であるか否かを調べる(=入力パラメータのチェック実施)。
	 * 
	 * @return 有効である場合には、{@code true}。
	 */
	public boolean isValid()
	{
		// A new validator is built on each call from the shared static rules and the live map, so
		// the result reflects the map's state at call time.
		return new ResponseValidator(fieldSpecs , getResponseMap()).validate();
	}

	/**
	 * OSS APIレスポンス処理結果コードを表す列挙型。
	 */
	public enum ResultCode
	{
		/** エラーなし。 */
		NO_ERR,
		/** レスポンスコードレベルでの致命的なエラー。 */
		CRITICAL_RESP_CD,
		/** エラーコードレベルでの致命的なエラー。 */
		CRITICAL_ERR_CD,
		
		/** 重大なエラー。 */
		CRITICAL,
		/** レスポンスコードレベルでの通常エラー。 */
		NORMAL_RESP_CD,
		/** エラーコードレベルでの通常エラー。 */
		NORMAL_ERR_CD,

		/** 例外扱いとするエラー(レスポンスコードレベル) */
		EXCEPTIONAL_RESP_CD,
		/** 例外扱いとするエラー(エラーコードレベル) */
		EXCEPTIONAL_ERR_CD,


		/** 想定しないレスポンスコード。 */
		UNEXPECTED_RESP_CD,
		/** 想定しないエラーコード。 */
		UNEXPECTED_ERR_CD,
		/** レスポンスコードなし。 */
		NO_RESP_CD,
		/** エラーコードなし。 */
		NO_ERR_CD
	}

	
    /**
     * 課金種別を表す列挙型。
     */
    public enum ChargeType
    {
    	/**
    	 * Each constant carries its wire code. parseChargeType compares these strings, so "01"
    	 * maps here and "02" maps to CHARGED.
    	 */
    	NO_CHARGE("01"),
    	
    	CHARGED("02"),
    	
    	/** 不正値。*/
    	INVALID("")
    	;
    	
    	/**
    	 * INVALID's empty code is never compared against by parseChargeType. INVALID is only its
    	 * fallback.
    	 */
    	private String code;
    	
    	ChargeType(String code)
    	{
    		this.code = code;
    	}
    	public String getCode()
    	{
    		return this.code;
    	}
    }

    /**
     * リスト表示モードを表す列挙型。
     */
    public enum ListMode
    {
    	/**
    	 * The codes "0", "1" and "2" are matched by parseListMode with exact string equality.
    	 */
    	NONE("0"),
    	
    	LOWER4("1"),
    	
    	LIST("2"),
    	
    	/** 不正値。*/
    	INVALID("")
    	;
    	
    	private String code;
    	
    	ListMode(String code)
    	{
    		this.code = code;
    	}
    	public String getCode()
    	{
    		return this.code;
    	}
    }

    /**
     * OSS APIスコープを表す列挙型。
     */
    public enum Scope
    {
    	/** 個別。*/
    	INDIVISUAL("1"),
    	
    	/** 不正値。*/
    	INVALID("");
    	
    	/**
    	 * Holds the wire string for the scope. INVALID carries an empty string.
    	 */
    	private String code;
    	
    	Scope(String code)
    	{
    		this.code = code;
    	}
    	public String getCode()
    	{
    		return this.code;
    	}
    }
    
    /**
     * OSS APIレスポンスコードを表す列挙型。
     */
    public enum ResponseCode
    {
        /**
         * The constant names are the wire codes matched by valueOf in resolveResult. The int
         * argument is an Android string resource id, returned by getCode. Constants given true are
         * flagged critical; in this list that is E0001 to E0013, E1012, E1013 and every E9xxx
         * code.
         */
        N0000(R.string.oss_resp_code_msg_n0000),
        W0000(R.string.oss_resp_code_msg_w0000),
        E0001(R.string.oss_resp_code_msg_e0001, true),
        E0002(R.string.oss_resp_code_msg_e0002, true),
        E0003(R.string.oss_resp_code_msg_e0003, true),
        E0011(R.string.oss_resp_code_msg_e0011, true),
        E0012(R.string.oss_resp_code_msg_e0012, true),
        E0013(R.string.oss_resp_code_msg_e0013, true),
		E1012(R.string.oss_resp_code_msg_e1012, true),
		E1013(R.string.oss_resp_code_msg_e1013, true),
        E1021(R.string.oss_resp_code_msg_e1021),
        E1022(R.string.oss_resp_code_msg_e1022),
        E1023(R.string.oss_resp_code_msg_e1023),
        E1031(R.string.oss_resp_code_msg_e1031),
        E1032(R.string.oss_resp_code_msg_e1032),
        E1033(R.string.oss_resp_code_msg_e1033),
        E1101(R.string.oss_resp_code_msg_e1101),
        E1102(R.string.oss_resp_code_msg_e1102),
        E2000(R.string.oss_resp_code_msg_e2000),
        E2001(R.string.oss_resp_code_msg_e2001),
        E3001(R.string.oss_resp_code_msg_e3001),
        E3002(R.string.oss_resp_code_msg_e3002),
        E3003(R.string.oss_resp_code_msg_e3003),
        E3004(R.string.oss_resp_code_msg_e3004),
        E3005(R.string.oss_resp_code_msg_e3005),
        E3006(R.string.oss_resp_code_msg_e3006),
        E3007(R.string.oss_resp_code_msg_e3007),
        E3008(R.string.oss_resp_code_msg_e3008),
        E3009(R.string.oss_resp_code_msg_e3009),
        E3010(R.string.oss_resp_code_msg_e3010),
        E3011(R.string.oss_resp_code_msg_e3011),
        E3014(R.string.oss_resp_code_msg_e3014),
        E3015(R.string.oss_resp_code_msg_e3015),
		E3016(R.string.oss_resp_code_msg_e3016),
		E3017(R.string.oss_resp_code_msg_e3017),
		E3018(R.string.oss_resp_code_msg_e3018),
		E3019(R.string.oss_resp_code_msg_e3019),
        E4000(R.string.oss_resp_code_msg_e4000),
        E5000(R.string.oss_resp_code_msg_e5000),
        E6000(R.string.oss_resp_code_msg_e6000),
        E9001(R.string.oss_resp_code_msg_e9001, true),
        E9002(R.string.oss_resp_code_msg_e9002, true),
        E9003(R.string.oss_resp_code_msg_e9003, true),
        E9011(R.string.oss_resp_code_msg_e9011, true),
        E9012(R.string.oss_resp_code_msg_e9012, true),
        E9013(R.string.oss_resp_code_msg_e9013, true),
        E9021(R.string.oss_resp_code_msg_e9021, true),
        E9022(R.string.oss_resp_code_msg_e9022, true),
        E9023(R.string.oss_resp_code_msg_e9023, true),        
        E9031(R.string.oss_resp_code_msg_e9031, true),
        E9032(R.string.oss_resp_code_msg_e9032, true),
        E9033(R.string.oss_resp_code_msg_e9033, true),        
        E9999(R.string.oss_resp_code_msg_e9999, true)
    	;
        
        private int code;
        
        private boolean critical;

        /**
         * Constants declared with only a resource id are non-critical.
         */
        ResponseCode(int code)
        {
        	this(code, false);
        }
        
        ResponseCode(int code, boolean critical)
        {
        	this.code = code;
        	this.critical = critical;
        }
        
        public int getCode()
        {
        	return this.code;
        }
        
        public boolean isCritical()
        {
        	return this.critical;
        }
	}

    /**
     * OSS APIエラーコードを表す列挙型。
     */
    public enum ErrorCode
    {
    	/**
    	 * Declaration order does not follow the numbers, but resolveResult looks constants up by
    	 * name, so the order affects only ordinal and values(). The second argument, when true,
    	 * sends the code to CRITICAL_ERR_CD unless a subclass marks it exceptional.
    	 */
    	E0071(R.string.oss_err_code_msg_e0071, true),
    	E0072(R.string.oss_err_code_msg_e0072, true),
    	E0021(R.string.oss_err_code_msg_e0021),
    	E0022(R.string.oss_err_code_msg_e0022),
    	E0023(R.string.oss_err_code_msg_e0023),
    	E0031(R.string.oss_err_code_msg_e0031, true),
    	E0032(R.string.oss_err_code_msg_e0032, true),
    	E0033(R.string.oss_err_code_msg_e0033, true),
    	E0034(R.string.oss_err_code_msg_e0034, true),
    	E0035(R.string.oss_err_code_msg_e0035),
    	E0036(R.string.oss_err_code_msg_e0036),
    	E0037(R.string.oss_err_code_msg_e0037, true),
    	E0038(R.string.oss_err_code_msg_e0038, true),
    	E0041(R.string.oss_err_code_msg_e0041),
    	E0042(R.string.oss_err_code_msg_e0042),
    	E0043(R.string.oss_err_code_msg_e0043),
    	E0044(R.string.oss_err_code_msg_e0044),
    	E0045(R.string.oss_err_code_msg_e0045),
    	E0051(R.string.oss_err_code_msg_e0051, true),
    	E0052(R.string.oss_err_code_msg_e0052, true),
    	E0061(R.string.oss_err_code_msg_e0061, true),
    	E0062(R.string.oss_err_code_msg_e0062, true),
    	E0067(R.string.oss_err_code_msg_e0067, true),
    	E0068(R.string.oss_err_code_msg_e0068, true),
    	E0081(R.string.oss_err_code_msg_e0081),
    	E0082(R.string.oss_err_code_msg_e0082),
    	E0091(R.string.oss_err_code_msg_e0091),
    	E0092(R.string.oss_err_code_msg_e0092),
    	E0093(R.string.oss_err_code_msg_e0093),
    	E0101(R.string.oss_err_code_msg_e0101),
    	E0102(R.string.oss_err_code_msg_e0102),
    	E0111(R.string.oss_err_code_msg_e0111),
    	E0112(R.string.oss_err_code_msg_e0112),
    	E0113(R.string.oss_err_code_msg_e0113),
    	E0121(R.string.oss_err_code_msg_e0121, true),
    	E0122(R.string.oss_err_code_msg_e0122, true),
    	E0123(R.string.oss_err_code_msg_e0123, true),
    	E0124(R.string.oss_err_code_msg_e0124),
    	E0131(R.string.oss_err_code_msg_e0131),
    	E0132(R.string.oss_err_code_msg_e0132),
    	E0134(R.string.oss_err_code_msg_e0134),
    	E0141(R.string.oss_err_code_msg_e0141),
    	E0142(R.string.oss_err_code_msg_e0142),
    	E0151(R.string.oss_err_code_msg_e0151),
    	E0152(R.string.oss_err_code_msg_e0152),
    	E0161(R.string.oss_err_code_msg_e0161),
    	E0162(R.string.oss_err_code_msg_e0162),
    	E0163(R.string.oss_err_code_msg_e0163),
    	E0164(R.string.oss_err_code_msg_e0164),
    	E0165(R.string.oss_err_code_msg_e0165),
    	E0171(R.string.oss_err_code_msg_e0171),
    	E0172(R.string.oss_err_code_msg_e0172),
    	E0173(R.string.oss_err_code_msg_e0173),
    	E0175(R.string.oss_err_code_msg_e0175),
    	E0181(R.string.oss_err_code_msg_e0181),
    	E0182(R.string.oss_err_code_msg_e0182),
    	E0183(R.string.oss_err_code_msg_e0183),
    	E0191(R.string.oss_err_code_msg_e0191, true),
    	E0192(R.string.oss_err_code_msg_e0192, true),
    	E0201(R.string.oss_err_code_msg_e0201, true),
    	E0202(R.string.oss_err_code_msg_e0202, true),
    	E0211(R.string.oss_err_code_msg_e0211),
    	E0212(R.string.oss_err_code_msg_e0212),
    	E0213(R.string.oss_err_code_msg_e0213),
    	E0221(R.string.oss_err_code_msg_e0221),
    	E0222(R.string.oss_err_code_msg_e0222),
    	E0223(R.string.oss_err_code_msg_e0223),
    	E0231(R.string.oss_err_code_msg_e0231),
    	E0232(R.string.oss_err_code_msg_e0232),
    	E0233(R.string.oss_err_code_msg_e0233),
    	E0234(R.string.oss_err_code_msg_e0234),
    	E0241(R.string.oss_err_code_msg_e0241),
    	E0242(R.string.oss_err_code_msg_e0242),
    	E0243(R.string.oss_err_code_msg_e0243),
    	E0251(R.string.oss_err_code_msg_e0251),
    	E0252(R.string.oss_err_code_msg_e0252),
    	E0253(R.string.oss_err_code_msg_e0253),
    	E0254(R.string.oss_err_code_msg_e0254, true),
    	E0271(R.string.oss_err_code_msg_e0271),
    	E0272(R.string.oss_err_code_msg_e0272),
    	E0273(R.string.oss_err_code_msg_e0273),
    	E0281(R.string.oss_err_code_msg_e0281),
    	E0282(R.string.oss_err_code_msg_e0282),
    	E0283(R.string.oss_err_code_msg_e0283),
    	E0284(R.string.oss_err_code_msg_e0284),
    	E0291(R.string.oss_err_code_msg_e0291, true),
    	E0292(R.string.oss_err_code_msg_e0292, true),
    	E0301(R.string.oss_err_code_msg_e0301, true),
    	E0302(R.string.oss_err_code_msg_e0302, true),
    	E0303(R.string.oss_err_code_msg_e0303, true),
    	E0304(R.string.oss_err_code_msg_e0304, true),
    	E0311(R.string.oss_err_code_msg_e0311),
    	E0312(R.string.oss_err_code_msg_e0312),
    	E0313(R.string.oss_err_code_msg_e0313),
    	E0314(R.string.oss_err_code_msg_e0314),
    	E0321(R.string.oss_err_code_msg_e0321),
    	E0322(R.string.oss_err_code_msg_e0322),
    	E0323(R.string.oss_err_code_msg_e0323),
    	E0324(R.string.oss_err_code_msg_e0324),
    	E0341(R.string.oss_err_code_msg_e0341),
    	E0342(R.string.oss_err_code_msg_e0342),
    	E0343(R.string.oss_err_code_msg_e0343),
    	E0344(R.string.oss_err_code_msg_e0344),
    	E0351(R.string.oss_err_code_msg_e0351),
    	E0352(R.string.oss_err_code_msg_e0352),
    	E0353(R.string.oss_err_code_msg_e0353),
    	E0361(R.string.oss_err_code_msg_e0361),
    	E0362(R.string.oss_err_code_msg_e0362),
    	E0363(R.string.oss_err_code_msg_e0363),
    	E0371(R.string.oss_err_code_msg_e0371),
    	E0372(R.string.oss_err_code_msg_e0372),
    	E0373(R.string.oss_err_code_msg_e0373),
    	E0381(R.string.oss_err_code_msg_e0381),
    	E0382(R.string.oss_err_code_msg_e0382),
    	E0383(R.string.oss_err_code_msg_e0383),
    	E0391(R.string.oss_err_code_msg_e0391, true),
    	E0392(R.string.oss_err_code_msg_e0392, true),
    	E0393(R.string.oss_err_code_msg_e0393, true),
    	E0401(R.string.oss_err_code_msg_e0401),
    	E0402(R.string.oss_err_code_msg_e0402),
    	E0421(R.string.oss_err_code_msg_e0421, true),
    	E0422(R.string.oss_err_code_msg_e0422, true),
    	E0423(R.string.oss_err_code_msg_e0423, true),
    	E0471(R.string.oss_err_code_msg_e0471, true),
    	E0472(R.string.oss_err_code_msg_e0472, true),
    	E0473(R.string.oss_err_code_msg_e0473, true),
    	E0481(R.string.oss_err_code_msg_e0481, true),
    	E0482(R.string.oss_err_code_msg_e0482, true),
    	E0483(R.string.oss_err_code_msg_e0483, true),
    	E0484(R.string.oss_err_code_msg_e0484, true),
    	E0491(R.string.oss_err_code_msg_e0491),
    	E0501(R.string.oss_err_code_msg_e0501, true),
    	E0502(R.string.oss_err_code_msg_e0502, true),
    	E0503(R.string.oss_err_code_msg_e0503, true),
    	E0511(R.string.oss_err_code_msg_e0511, true),
    	E0512(R.string.oss_err_code_msg_e0512, true),
    	E0513(R.string.oss_err_code_msg_e0513, true),
    	E0514(R.string.oss_err_code_msg_e0514, true),
    	E0515(R.string.oss_err_code_msg_e0515),
    	E0516(R.string.oss_err_code_msg_e0516),
    	E0901(R.string.oss_err_code_msg_e0901),
    	E0902(R.string.oss_err_code_msg_e0902),
    	E0903(R.string.oss_err_code_msg_e0903),
    	E0905(R.string.oss_err_code_msg_e0905, true)
    	;
        
        private int code;
        
        private boolean critical;

        /**
         * Error codes declared with only a resource id are non-critical.
         */
        ErrorCode(int code)
        {
        	this(code, false);
        }
        
        ErrorCode(int code, boolean critical)
        {
        	this.code = code;
        	this.critical = critical;
        }
        
        public int getCode()
        {
        	return this.code;
        }
        
        public boolean isCritical()
        {
        	return this.critical;
        }
	}


    /**
     * コードに対応する課金種別を返す。
     * 
     * @param code 対象コード。
     * @return 課金種別（対応無しの場合はChargeType.INVALID）。
     */
    protected ChargeType parseChargeType(String code) {
    	// The constant's code is the receiver of equals, so a null input gives INVALID instead of
    	// throwing. For example, "02" gives CHARGED, and "03" or "" gives INVALID.
    	ChargeType type = ChargeType.NO_CHARGE;
    	
    	if (type.getCode().equals(code)) {
    		return type;
    	}
    	
    	type = ChargeType.CHARGED;
    	
    	if (type.getCode().equals(code)) {
    		return type;
    	}
    	
    	return ChargeType.INVALID;
    }
    
    /**
     * コードに対応するリストモードを返す。
     * 
     * @param code 対象コード。
     * @return リストモード（対応無しの場合はListMode.INVALID）。
     */
    protected ListMode parseListMode(String code)
    {
    	// Same pattern as parseChargeType. "1" reaches LOWER4 on the third check, while null, ""
    	// or "3" give INVALID.
    	ListMode mode = ListMode.NONE;
    	
    	if (mode.getCode().equals(code)) {
    		return mode;
    	}
    	
    	mode = ListMode.LIST;
    	
    	if (mode.getCode().equals(code)) {
    		return mode;
    	}
    	
    	mode = ListMode.LOWER4;
    	
    	if (mode.getCode().equals(code)) {
    		return mode;
    	}
    	
    	return ListMode.INVALID;
    }

    
}
