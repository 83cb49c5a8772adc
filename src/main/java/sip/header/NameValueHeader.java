/*
 * Base for header values that carry name=value parameters, held in one SipParameters that stays
 * null until parseParams or the first setParam. Subclasses choose the parameter class by
 * overriding createParams, which parseParams calls. Reads on a null holder return null, and
 * toString returns "".
 */
package sip.header;

import sip.SipParameters;
import app.sip.util.ParamUtil;

/**
 * name-value型の名前をもつSIPヘッダを表す基底クラスです。
 */
public abstract class NameValueHeader extends HeaderValueBase {
	/** パラメータです。 */
	private SipParameters params = null;

	protected SipParameters createParams(String str, String sep) {
		return new SipParameters(str, sep);
	}

	/**
	 * Throws NumberFormatException when the parameter is missing or not decimal, because
	 * Long.parseLong rejects null.
	 */
	public long getLong(String name) {
		return Long.parseLong(getParam(name));
	}

	public synchronized Object clone() {
		NameValueHeader newInst = (NameValueHeader) super.clone();

		// The copy gets its own clone of the parameters, so changing one header's parameters does
		// not change the other's.
		synchronized (newInst) {
			if (params != null)
				newInst.params = (SipParameters) params.clone();
		}

		return newInst;
	}

	/**
	 * 指定された名前のパラメータの値を取得します。
	 * @param name 名前
	 * @return 値。存在しない場合は null。
	 */
	public synchronized String getParam(String name) {
		if (params == null) {
			return null;
		} else {
			return params.getParameter(name);
		}
	}

	/**
	 * 指定された名前のパラメータの値を文字列として取得します。
	 * @param name 名前
	 * @return 値。存在しない場合は null。
	 */
	public String getText(String name) {
		return getParam(name);
	}

	public synchronized String getUnquoted(String name) {
		if (params == null) {
			return null;
		} else {
			// Unlike getParam, the stored value goes through ParamUtil.unquote before it is
			// returned.
			return ParamUtil.unquote(params.getParameter(name));
		}
	}

	/**
	 * 指定された名前のパラメータを削除します。
	 * @param name 名前
	 */
	public synchronized void removeParam(String name) {
		if (params != null) {
			params.removeParameter(name);
		}
	}

	public void setLong(String name, long val) {
		setParam(name, String.valueOf(val));
	}

	public synchronized void setParam(String name, String val) {
		// The holder is created directly rather than through createParams, so a header filled only
		// by setters uses plain SipParameters even in ListHeader subclasses.
		if (params == null) {
			params = new SipParameters();
		}

		params.setParameter(name, val);
	}

	/**
	 * name-value パラメータをパースし内部表現に変換します。
	 * <p/>
	 * @param str パースする文字列
	 * @param sep 区切り文字
	 */
	protected synchronized void parseParams(String str, String sep) {
		if (str == null) {
			throw new IllegalArgumentException("str is null");
		}
		if (sep == null) {
			throw new IllegalArgumentException("sep is null");
		}
		// Replaces any parameters that were set before parsing.
		params = createParams(str, sep);
	}

	public void addParam(String name, String val) {
		setParam(name, val);
	}

	public synchronized String toString() {
		return params == null ? "" : params.toString();
	}
}
