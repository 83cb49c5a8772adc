/*
 * Supplies the fixed tables that resolveResult checks, built once in a static block and shared by
 * every instance. Twenty-five response codes are accepted. Only E3015 requires an error code,
 * drawn from 18 allowed ones, 14 of which are exceptional. E4000 is the one exceptional response
 * code.
 */
package api.response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultOssResponse extends BasicOssHttpResponse
{


	/** 許容レスポンスコード群。 */
	private static Set<ResponseCode> validResponseCodes = new HashSet<ResponseCode>(25);

	/** レスポンスコードごとの許容エラーコード群。 */
	private static Map<ResponseCode, Set<ErrorCode>> allowedErrorCodes;

	/** 例外扱いとするレスポンスコード群。 */
	private static Set<ResponseCode> exceptionalResponseCodes;

	/** 例外扱いとするエラーコード群。 */
	private static Set<ErrorCode> exceptionalErrorCodes;


	static
	{
		// (1) 許容レスポンスコードの設定。

		ResponseCode e3015Key = ResponseCode.E3015;
		// The aliases let one constant serve several tables: e3015Key as the allowed-error map key
		// and e4000Key in the exceptional response set.
		ResponseCode e4000Key = ResponseCode.E4000;

		addAll(validResponseCodes, new ResponseCode[]
		{
        	ResponseCode.N0000,
        	ResponseCode.E0001,
        	ResponseCode.E0002,
        	ResponseCode.E0003,
        	ResponseCode.E0011,
        	ResponseCode.E0012,
        	ResponseCode.E0013,
        	ResponseCode.E2000,
        	e3015Key,
        	e4000Key,
        	ResponseCode.E5000,
        	ResponseCode.E6000,
        	ResponseCode.E9001,
        	ResponseCode.E9002,
        	ResponseCode.E9003,
        	ResponseCode.E9011,
        	ResponseCode.E9012,
        	ResponseCode.E9013,
        	ResponseCode.E9021,
        	ResponseCode.E9022,
        	ResponseCode.E9023,
        	ResponseCode.E9031,
        	ResponseCode.E9032,
        	ResponseCode.E9033,
        	ResponseCode.E9999
		});


		// (2) 許容エラーコードの設定。

		// (2.A) 各レスポンスコード個別の許容エラーコード設定。

		// (2.A.1) レスポンスコード[E3015] 許容エラーコード群。


		ErrorCode e0351Key = ErrorCode.E0351;
		ErrorCode e0352Key = ErrorCode.E0352;
		ErrorCode e0353Key = ErrorCode.E0353;
		ErrorCode e0361Key = ErrorCode.E0361;
		ErrorCode e0362Key = ErrorCode.E0362;
		ErrorCode e0363Key = ErrorCode.E0363;
		ErrorCode e0371Key = ErrorCode.E0371;
		ErrorCode e0372Key = ErrorCode.E0372;
		ErrorCode e0373Key = ErrorCode.E0373;
		ErrorCode e0381Key = ErrorCode.E0381;
		ErrorCode e0382Key = ErrorCode.E0382;
		ErrorCode e0383Key = ErrorCode.E0383;
		ErrorCode e0401Key = ErrorCode.E0401;
		ErrorCode e0402Key = ErrorCode.E0402;

		// Of these 18, E0391 to E0393 are not exceptional and are flagged critical, so they give
		// CRITICAL_ERR_CD. E0901 gives NORMAL_ERR_CD, and the other 14 give EXCEPTIONAL_ERR_CD.
		Set<ErrorCode> codes3015 = new HashSet<ErrorCode>(18);
		addAll(codes3015, new ErrorCode[]
		{
				e0351Key,
				e0352Key,
				e0353Key,
				e0361Key,
				e0362Key,
				e0363Key,
				e0371Key,
				e0372Key,
				e0373Key,
				e0381Key,
				e0382Key,
				e0383Key,
				ErrorCode.E0391,
				ErrorCode.E0392,
				ErrorCode.E0393,
				e0401Key,
				e0402Key,
				ErrorCode.E0901
		});

		// With a single key, every other accepted non-success code is classified without reading
		// errCd.
		allowedErrorCodes = new HashMap<ResponseCode, Set<ErrorCode>>(1);
		allowedErrorCodes.put(e3015Key, codes3015);

		// (3) 例外扱いとするレスポンスコード群の設定。
		exceptionalResponseCodes = new HashSet<ResponseCode>(1);
		exceptionalResponseCodes.add(e4000Key);

		// (4) 例外扱いとするエラーコード群の設定。
		exceptionalErrorCodes = new HashSet<ErrorCode>(14);
		// This set is a subset of codes3015, so its members first pass the allowed-error check.
		addAll(exceptionalErrorCodes, new ErrorCode[]
		{
			e0351Key,
			e0352Key,
			e0353Key,
			e0361Key,
			e0362Key,
			e0363Key,
			e0371Key,
			e0372Key,
			e0373Key,
			e0381Key,
			e0382Key,
			e0383Key,
			e0401Key,
			e0402Key
		});
	}
	
	public DefaultOssResponse(HashMap<String, Object> responseTable)
	{
		super(responseTable);
	}

	/**
	 * Each getter returns the same static collection to every instance, so any caller that mutates
	 * one changes classification for all responses.
	 */
	@Override
	protected Map<ResponseCode, Set<ErrorCode>> getAllowedErrorCodes()
	{
		return allowedErrorCodes;
	}

	@Override
	protected Set<ErrorCode> getExceptionalErrorCodes()
	{
		return exceptionalErrorCodes;
	}

	@Override
	protected Set<ResponseCode> getExceptionalResponseCodes()
	{
		return exceptionalResponseCodes;
	}

	@Override
	protected Set<ResponseCode> getValidResponseCodes()
	{
		return validResponseCodes;
	}

}
