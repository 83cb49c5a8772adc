package sip;

import app.content.Content;
import app.util2.LoggerFactory;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import log.Logger;
import lombok.SneakyThrows;
import net.dravelix.ConfigurationException;
import net.dravelix.ConnectorException;
import net.dravelix.ConnectorId;
import parser.ParseException2;
import sip.header.CSeq;
import sip.header.DeltaParamHeader;
import sip.header.GenericHeader;
import sip.header.HeaderField;
import sip.header.HeaderTable;
import sip.header.HeaderValue;
import sip.header.NumericHeader;
import sip.header.SplitValues;
import sip.header.TokenListHeader;
import sip.header.TokenParamHeader;
import sip.header.TokenValue;
import sip.header.UnparsedValue;
import sip.header.ViaHeader;

/**
 * This class represents a SIP Message object.
 */
public abstract class SipMessage implements Cloneable {

	/**
	 * Same code SipMethods.parseMethod returns for "PRACK".
	 */
	private static final int PRACK_METHOD = 7;

	private static Logger log = LoggerFactory.forClass(SipMessage.class);

	protected HashMap<Integer, HeaderField> headers = new LinkedHashMap<Integer, HeaderField>();

	private boolean committed = false;

	private String host;

	private int port;

	private String uri;

	private MessageHandler processor;

	private SipSession session;

	private String remoteAddress;

	private byte[] body;

	private boolean dirty = true;

	private Map<String, Object> attributes = new HashMap<String, Object>();

	private boolean ignored = false;

	private TransactionIdentifiable transaction;

	private ConnectorId credentials;

	private long timestamp;

	private int statusCode;

	/**
	 * Initialize SipMessage.Normally this is used from subclass.
	 */
	protected SipMessage() {
	}

	/**
	 * Create SipMessage instance with specified parameter.
	 * 
	 * @param session
	 *            session value
	 * @param from
	 *            Address of local
	 * @param to
	 *            Address of remote
	 */
	public SipMessage(SipSession session, Address from, Address to) {
		// The two header ids here are the ones getFrom and getTo read back.
		this.session = session;
		putHeaderValue(50724889, new GenericHeader(from));
		putHeaderValue(50724949, new GenericHeader(to));
	}

	/**
	 * Get all header code in this SipMessage.
	 * 
	 * @return {@link #headers} key array
	 */
	public synchronized int[] getHeaderIds() {
		// Ids come in the header map's iteration order; the lock keeps the size and the iteration
		// consistent.
		Set<Integer> keys = headers.keySet();
		int[] headerIds = new int[keys.size()];
		Iterator<Integer> it = keys.iterator();
		int index = 0;
		Integer key;
		while (it.hasNext()) {
			key = it.next();
			headerIds[index] = key.intValue();
			index++;
		}
		return headerIds;
	}

	/**
	 * 指定のSIPトランザクションでこのインスタンスを扱うことを通知します。
	 * 
	 * @param transaction
	 *            トランザクションを指定
	 */
	public void setTransaction(TransactionIdentifiable transaction) {
		this.transaction = transaction;
	}

	/**
	 * This method writes the SIP Message to OutputStream object.
	 * 
	 * @param out
	 *            OutputStream to write message
	 */
	@SneakyThrows
	public synchronized void writeTo(OutputStream out) {
		// The whole message is built in memory first and reaches out in one write, so a failure
		// while formatting writes nothing to out.
		OutputStreamWriter writer = null;
		ByteArrayOutputStream boutput = null;
		try {
			boutput = new ByteArrayOutputStream();
			// Start line and headers are encoded as UTF-8; the body bytes are copied as they are.
			writer = new OutputStreamWriter(boutput, "UTF-8");
			this.writeStartLine(writer);
			this.writeHeaders(writer);
			// The writer must be flushed before writeBody, or buffered header characters would
			// land after the body bytes in boutput.
			writer.flush();

			this.writeBody(boutput);
			boutput.flush();

			// write to OutputStream
			out.write(boutput.toByteArray());
			out.flush();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					log.warn("Failed to close writer", e);
				}
			}
			if (boutput != null) {
				try {
					boutput.close();
				} catch (IOException e) {
					log.warn("Failed to close stream", e);
				}
			}
		}
	}

	public synchronized HeaderValue[] getHeaders(int headerId) {
		HeaderField entry = getHeaderEntry(headerId);
		if (entry == null) {
			return null;
		}
		// Returns null when the header is absent, but an empty array when the field exists with no
		// values.
		final int size = entry.size();

		HeaderValue[] vs = new HeaderValue[size];
		for (int i = 0; i < size; i++) {
			vs[i] = entry.resolveValueAt(i);
		}
		return vs;
	}

	/**
	 * This method writes the body of SIP message to OutputStream object.
	 * 
	 * @param out
	 *            OutputStream to write body
	 * @throws IOException
	 *             if failed to write body
	 */
	protected synchronized void writeBody(OutputStream out) throws IOException {
		if (body != null)
			out.write(body);
	}

	public String getUri() {
		return uri;
	}

	/**
	 * This method writes the headers of SIP message to Writer object.
	 * 
	 * @param out
	 *            Writer to write headers
	 * @throws IOException
	 *             if failed to write header
	 */
	protected synchronized void writeHeaders(Writer out) throws IOException {
		// Check if the Content-Length header field exist
		// in this SIP message.
		HeaderField field = getHeaderEntry(50855953);
		if (field == null) {
			if (body != null)
				setContentLength(body.length);
			else
				setContentLength(0);
		}

		Map<Integer, HeaderField> hs;
		if (ignored) {
			HeaderMap sorted = new HeaderMap();
			sorted.putAll(headers);
			hs = sorted;
		} else {
			hs = headers;
		}
		Collection<HeaderField> cs = hs.values();
		for (HeaderField c : cs) {
			c.writeTo(out);
		}
		out.write("\r\n");
	}

	/**
	 * 数値型またはデルタ秒型のヘッダ値をlong値で返します。
	 * 
	 * @param headerId
	 *            ヘッダ識別子
	 * @return ヘッダ値
	 */
	public long getLongHeader(int headerId) throws ConnectorException {
		// check if this header value is DeltaParams or NumericHeader value.
		int type = headerId & 0xFF0000;
		// check primitive value of header
		HeaderValue value = getHeader(headerId);
		if (value == null) {
			throw new ConnectorException("header ["
					+ HeaderTable.nameOf(headerId) + "] does not exist");
		}
		switch (type) {
		case 524288: {
			NumericHeader ref = (NumericHeader) value;
			return ref.getValue();
		}
		case 589824: {
			DeltaParamHeader deltaValue = (DeltaParamHeader) value;
			return deltaValue.getSeconds();
		}
		}
		// Reached for any other type, even when the header exists.
		throw new ConnectorException("header ["
				+ HeaderTable.nameOf(headerId) + "] is illegal header type");
	}

	/**
	 * This method writes the start line of SIP message to Writer object.
	 * 
	 * @param out
	 *            Writer to write start line
	 * @throws IOException
	 *             if failed to write start line
	 */
	protected abstract void writeStartLine(Writer out) throws IOException;

	public MessageHandler getProcessor() {
		return processor;
	}

	public abstract int getMethodType();

	public synchronized byte[] getBody() {
		// Returns a copy, so changes to the array do not reach the message.
		return body != null ? body.clone() : null;
	}

	public HeaderField getCseq() {
		return getHeaderEntry(201785402);
	}

	public String getHost() {
		return this.host;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public SipSession getSession() {
		return session;
	}

	public synchronized String getHeaderValue(int headerId)
			throws ConnectorException {
		HeaderField entry = getHeaderEntry(headerId);
		if (entry == null) {
			throw new ConnectorException("header ["
					+ HeaderTable.nameOf(headerId) + "] does not exist");
		}
		// check number of values
		if (entry.size() == 0) {
			throw new ConnectorException("header ["
					+ HeaderTable.nameOf(headerId) + "] has no values");
		}
		HeaderValue value = entry.resolveValueAt(0);
		return value.toString();
	}

	/**
	 * Get TO header of this.
	 * 
	 * @return Address value of TO header
	 */
	public Address getTo() {
		GenericHeader gv = (GenericHeader) getHeader(50724949);
		return gv.getInner();
	}

	/**
	 * 当メッセージに割り当てられたSIPトランザクションオブジェクトを取得します。 SIPトランザクションオブジェクトが割り当てられていない場合は
	 * <code>null</code> を返します。
	 * 
	 * @return SIPトランザクションオブジェクト
	 */
	public TransactionIdentifiable getTransaction() {
		return transaction;
	}

	/**
	 * Get TransactionId value of this.
	 * 
	 * @return TransactionId value.
	 */
	public TransactionId getTransactionId() {
		if (this.transaction == null)
			return null;
		return this.transaction.getId();
	}

	public boolean hasOptionTag(int headerId, String optionTag) {
		HeaderField entry = getHeaderEntry(headerId);
		if (entry == null)
			return false;
		try {
			TokenListHeader ts = entry.toOptionTagSet();
			return ts.containsToken(optionTag);
		} catch (ParseException2 e) {
			log.warn("failed to check option-tag", e);
			return false;
		}
	}

	/**
	 * Method type codes are the ones SipMethods.parseMethod returns, for example 3 for ACK.
	 */
	public boolean isAck() {
		return getMethodType() == 3;
	}

	/**
	 * BYEであるかどうかを判定します。
	 * 
	 * @return BYEの場合はtrue
	 */
	public boolean isBye() {
		return getMethodType() == 5;
	}

	public boolean isCancel() {
		return getMethodType() == 4;
	}

	public boolean isCommitted() {
		return committed;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isInvite() {
		return getMethodType() == 2;
	}

	public boolean isNotify() {
		return getMethodType() == 9;
	}

	public boolean isPrack() {
		return getMethodType() == PRACK_METHOD;
	}

	public boolean isRefer() {
		return getMethodType() == 12;
	}

	public boolean isRegister() {
		return getMethodType() == 1;
	}

	public abstract boolean isRequest();

	public void addTextHeader(int headerId, String text) {
		addHeaderValue(headerId, new UnparsedValue(text));
	}

	public abstract boolean isResponse();

	public synchronized void addHeaderByName(String name, String value) {
		if (name == null)
			throw new IllegalArgumentException("name is null");
		if (value == null)
			throw new IllegalArgumentException("value is null");

		int code = HeaderTable.codeOf(name);

		// A value that splits into one part is stored unsplit; otherwise each part becomes its own
		// value of the same field, after any existing values.
		SplitValues splits;
		try {
			splits = new SplitValues(code, value);
			if (splits.count() == 1) {
				addTextHeader(code, value);
			} else {
				while (splits.hasMore()) {
					addTextHeader(code, splits.next());
				}
			}
		} catch (ConfigurationException e) {
			throw new IllegalArgumentException("Illegal header. header name=["
					+ name + "],value=[" + value + "]");
		}
	}

	public boolean isSubscribe() {
		return getMethodType() == 8;
	}

	@Override
	public synchronized Object clone() {
		try {
			SipMessage cloneMessage = (SipMessage) super.clone();
			// The clone keeps the session but gets no credentials or transaction, and starts
			// uncommitted and dirty.
			synchronized (cloneMessage) {
				cloneMessage.setCredentials(null);
				cloneMessage.setTransaction(null);
				cloneMessage.setSession(getSession());
				// clone body data
				cloneMessage.setBody(getBody());

				// clone headers
				cloneMessage.headers = new HashMap<Integer, HeaderField>();
				Set<Map.Entry<Integer, HeaderField>> es = headers.entrySet();
				HeaderField field;
				for (Map.Entry<Integer, HeaderField> e : es) {
					field = e.getValue();
					if (field != null) {
						cloneMessage.headers.put(e.getKey(),
								(HeaderField) field.clone());
					}
				}

				// copy attribute map
				cloneMessage.attributes = new HashMap<String, Object>(
						this.attributes);

				cloneMessage.setCommitted(false);
				cloneMessage.setDirty(true);
				// Clears uri and host and sets port and status code to -1.
				cloneMessage.setRequestLine(null, -1, null, -1);
			}
			return cloneMessage;
		} catch (CloneNotSupportedException e) {
			// Not reached while this class implements Cloneable.
			return null;
		}
	}

	/**
	 * This method adds the new header value specified in <code>value</code> to
	 * this SIP message. If the specified <code>headerId</code> has been added to
	 * this SIP message, this header will be added after existing header value.
	 * 
	 * @param headerId
	 *            header id to add
	 * @param value
	 *            header value to add
	 */
	public synchronized void addHeaderValue(int headerId, HeaderValue value) {
		// Appends to an existing field; putHeaderValue replaces it instead.
		HeaderField entry = getHeaderEntry(headerId);
		if (entry == null) {
			entry = new HeaderField(headerId);
			putHeaderEntry(entry);
		}
		entry.addValue(value);
	}

	public boolean isUpdate() {
		return getMethodType() == 10;
	}

	public void addStringHeader(int headerId, String v) {
		addHeaderValue(headerId, new TokenValue(v));
	}

	protected synchronized void copyAttributesFrom(SipMessage src) {
		synchronized (src) {
			this.attributes.putAll(src.attributes);
		}
	}

	public synchronized HeaderValue getHeader(int headerId) {
		HeaderField entry = getHeaderEntry(headerId);
		if (entry == null) {
			return null;
		}
		return entry.resolveValueAt(0);
	}

	public synchronized String hexDump() {
		StringBuffer out = new StringBuffer();
		StringBuffer chru = new StringBuffer();
		out.append("        ")
				.append(
						"| 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n")
				.append("--------+------------------------------------------------\n");
		// Sixteen bytes per row after an 8-digit hex offset. A 20-byte body gives two rows, the
		// second with 4 bytes and 12 blank slots. Bytes 32 to 125 are shown as characters, all
		// others as '.'.
		for (int l = 0, i; l < body.length;) {
			chru.setLength(0);
			out.append(String.format("%08x| ", l));
			for (i = 0; i < 16; i++) {
				if (l < body.length) {
					out.append(String.format("%02x ", body[l]));
					if (31 < body[l] && body[l] < 126) {
						chru.append(Character.toString((char) body[l]));
					} else {
						chru.append('.');
					}
				} else {
					out.append("   ");
				}
				l++;
			}
			out.append(" ").append(chru.toString()).append("\n");
		}
		return out.toString();
	}

	public synchronized ViaHeader getViaHeader() {
		return (ViaHeader) getHeader(100728920);
	}

	public synchronized String getPrintableBody() {
		// Decides from Content-Length, which may differ from the body's real length.
		if (this.getContentLength() <= 0) {
			return "";
		}
		String ct = getContentType();
		// These content types are decoded as UTF-8 text; any other type, or none, gives a hex
		// dump.
		if (ct != null
				&& (ct.startsWith("text/") || ct.equals("message/cpim")
						|| ct.equals("application/reginfo+xml") || ct
						.equals("application/sdp"))) {
			return getBodyAsString();
		} else {
			return hexDump();
		}
	}

	/**
	 * 指定のヘッダ要素をこのSIPメッセージから削除します。
	 * 
	 * @param headerId
	 *            headerId to remove
	 */
	public synchronized void removeHeader(int headerId) {
		headers.remove(headerId);
	}

	/**
	 * このSIPメッセージのヘッダをすべて文字列出力します
	 * 
	 * @return すべてのSIPヘッダを出力した文字列
	 */
	public synchronized String toHeaderString() {
		CharArrayWriter cos = new CharArrayWriter();
		try {
			writeStartLine(cos);
			writeHeaders(cos);
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to write headers", e);
			}
		}
		return cos.toString();
	}

	public void send() throws IOException {
		// Checking and setting committed under one lock lets only one caller send; a second call
		// throws even if the first sent nothing.
		synchronized (this) {
			if (isCommitted()) {
				throw new IllegalStateException(
						"SIP message is already committed");
			}
			setCommitted(true);
		}
		// The handler runs outside the lock. Without a processor the message stays committed and
		// nothing is sent.
		MessageHandler handler = getProcessor();
		if (handler == null) {
			if (log.isDebugEnabled()) {
				log.debug("No message processor");
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("sending message,msg=[" + this.toString() + "]");
		}
		try {
			if (isRequest()) {
				handler.processMessage(false, (SipRequest) this, null);
			} else {
				handler.processMessage(false, null, (SipResponse) this);
			}
		} catch (SipException e) {
			log.warn("Failed to send message", e);
			// Only the SipException message is kept in the IOException.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Get body of this SipMessage value as String.
	 * 
	 * @return String to convert body byte array
	 */
	public synchronized String getBodyAsString() {
		try {
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if (log.isDebugEnabled()) {
				log.debug("Unsupported encoding: UTF-8", e);
			}
			return "";
		}
	}

	public void setRequestLine(String uri, int port, String host, int statusCode) {
		this.uri = uri;
		this.port = port;
		this.host = host;
		this.statusCode = statusCode;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * メッセージに含まれるコンテントを返却します。
	 * 
	 * @return コンテント
	 */
	public Content getContent() {
		return Content.create(getContentType(), getContentEncoding(),
				getContentLength(), getBody());
	}

	/**
	 * メッセージに含まれるコンテントを設定します。
	 * 
	 * @param content
	 *            設定するコンテント
	 */
	public void setContent(Content content) {
		// A null content empties the body and sets Content-Length to 0; the Content-Type header
		// stays.
		if (content == null) {
			// 空となるようContent-Lengthを0に設定
			setContentLength(0);
			setBody(null);
		} else {
			// setHeader replaces any earlier Content-Type values.
			setHeader("Content-Type", content.getType());
			setContentLength(content.getLength());
			setBody(content.getData());
		}
	}

	/**
	 * Get binary format data of SipMessage.
	 * 
	 * @return byte array of SipMessage
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeTo(out);
		} catch (Exception e) {
			// writeTo throws IOException without declaring it
			if (!(e instanceof IOException)) {
				throw e;
			}
			log.error("Failed to get byte array", e);
		}
		return out.toByteArray();
	}

	public void setCommitted(boolean committed) {
		this.committed = committed;
	}

	public String getCallId() {
		// Returns null when the header is absent.
		TokenValue v = (TokenValue) getHeader(50462731);
		return v == null ? null : v.getValue();
	}

	public void setCredentials(ConnectorId credentials) {
		this.credentials = credentials;
	}

	public ConnectorId getCredentials() {
		return credentials;
	}

	/**
	 * Set Content-Length header field value for this SIP message.
	 * 
	 * @param contentLength
	 *            Content-Length header field value
	 */
	public synchronized void setContentLength(long contentLength) {
		// Replaces every existing Content-Length value with this one.
		putHeaderValue(50855953, new NumericHeader(
				contentLength));
	}

	/**
	 * Get Content-Encoding header value.
	 * 
	 * @return Content-Encoding value of header
	 */
	public String getContentEncoding() {
		HeaderField entry = getHeaderEntry(196622);
		if (entry == null || entry.size() <= 0)
			return null;
		TokenParamHeader gv = (TokenParamHeader) entry.resolveValueAt(0);
		return gv.getValue();
	}

	/**
	 * Called to set message was arrived time.
	 * 
	 * @param ts
	 *            timestamp value in milli seconds.
	 */
	public void setReceivedTime(long ts) {
		this.timestamp = ts;
	}

	/**
	 * Get Content-Length header value.
	 * 
	 * @return Content-Length header value. If Content-Length header field
	 *         does not exist, the body length, or 0 if there is no body.
	 */
	public synchronized int getContentLength() {
		HeaderField entry = getHeaderEntry(50855953);
		if (entry == null || entry.size() <= 0) {
			// Without a Content-Length field the body length is used, or 0 when there is no body.
			return body == null ? 0 : body.length;
		}
		NumericHeader n = (NumericHeader) entry.resolveValueAt(0);
		// The stored long is narrowed to int.
		return (int) n.getValue();
	}

	/**
	 * <p>
	 * Set header to SIP request.
	 * </p>
	 * <p>
	 * When setting header, this method check existence of header specified
	 * <code>name</code> parameter. <br>
	 * If the header specified <code>name</code> parameter already exists, this
	 * method remove exist header values.
	 * </p>
	 * 
	 * @param name
	 *            header name to set
	 * @param value
	 *            header value to set
	 */
	public synchronized void setHeader(String name, String value) {
		if (name == null)
			throw new IllegalArgumentException("name is null");
		if (value == null)
			throw new IllegalArgumentException("value is null");

		int code = HeaderTable.codeOf(name);
		HeaderField entry = getHeaderEntry(code);
		if (entry == null) {
			addHeaderByName(name, value);
			return;
		}
		// remove all exist header values
		removeHeader(code);
		addHeaderByName(name, value);
	}

	/**
	 * Get Content-Type header value.
	 * 
	 * @return Content-Type header value
	 */
	public String getContentType() {
		try {
			return getHeaderValue(50528274);
		} catch (ConnectorException e) {
			if (log.isDebugEnabled()) {
				log.debug("no Content-Type header field");
			}
			return null;
		}
	}

	/**
	 * This method set Header data in <code>entry</code> to this SIP message. If
	 * the specified header has been exist in this message, this message removes
	 * existing header value and replace specified header entry.
	 * 
	 * @param entry
	 *            Header entry to put
	 */
	public synchronized void putHeaderEntry(HeaderField entry) {
		// Keyed by the entry's own name code, so the entry replaces any field with that code.
		headers.put(entry.getNameCode(), entry);
	}

	/**
	 * Put header entry. This method overwrites the existing header value.
	 * 
	 * @param headerId
	 *            header id value to add
	 * @param value
	 *            header value to add
	 */
	public synchronized void putHeaderValue(int headerId, HeaderValue value) {
		HeaderField entry = new HeaderField(headerId);
		entry.addValue(value);
		headers.put(headerId, entry);
	}

	/**
	 * @return expires value of the header, or -1 if the header does not exist
	 */
	public long getExpires() {
		CSeq cseq = (CSeq) getHeader(16842771);
		return (cseq == null) ? -1 : cseq.getSeqNumber();
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public long getReceivedTime() {
		return timestamp;
	}

	/**
	 * Replaces the existing field instead of appending. Only numeric (0x080000) and delta-seconds
	 * (0x090000) types are accepted.
	 */
	public void addLongHeader(int headerId, long value) throws ConnectorException {
		int type = headerId & 0xFF0000;
		switch (type) {
		case 524288: {
			putHeaderEntry(new HeaderField(headerId, new NumericHeader(value)));
			break;
		}
		case 589824: {
			DeltaParamHeader df = new DeltaParamHeader();
			df.setSeconds(value);
			putHeaderEntry(new HeaderField(headerId, df));
			break;
		}
		default:
			throw new IllegalArgumentException("type=[" + headerId
					+ "] is illegal header type");
		}
	}

	/**
	 * SIPメッセージのメッセージ処理を担うインスタンスを設定します。<br/>
	 * このメッセージインスタンスは、このメソッド経由でセットされた{@link MessageHandler}に
	 * 実際の送信処理を委譲します。
	 * 
	 * @param processor
	 *            メッセージ処理を担うインスタンス
	 */
	public void setProcessor(MessageHandler processor) {
		this.processor = processor;
	}

	public Address getFrom() {
		GenericHeader gv = (GenericHeader) getHeader(50724889);
		return gv.getInner();
	}

	/**
	 * Set remote address of this SipMessage value.
	 * 
	 * @param addr
	 *            remote address string to set.
	 */
	public void setRemoteAddress(String addr) {
		this.remoteAddress = addr;
	}

	public synchronized String getHeaderValueOrNull(int headerId) {
		try {
			return getHeaderValue(headerId);
		} catch (ConnectorException e) {
			// ignore it
		}
		return null;
	}

	public synchronized void setBody(byte[] body) {
		if (body == null) {
			this.body = body;
		} else {
			this.body = body.clone();
		}
	}

	public synchronized String getHeaderByName(String name) {
		try {
			int code = HeaderTable.codeOf(name);
			return getHeaderValue(code);
		} catch (ConnectorException e) {
			return null;
		}
	}

	public void setSession(SipSession session) {
		this.session = session;
	}

	public synchronized HeaderField getHeaderEntry(int headerId) {
		return headers.get(headerId);
	}

	public synchronized void setHeaderString(int headerId, String value) throws ConfigurationException {
		// A null value removes the header.
		if (value == null) {
			removeHeader(headerId);
			return;
		}
		HeaderField entry = getHeaderEntry(headerId);
		if (entry == null) {
			addTextHeader(headerId, value);
			return;
		}
		// remove all exist header values
		removeHeader(headerId);
		addTextHeader(headerId, value);
	}

	/**
	 * Sorted view of the headers: the listed priority ids come first, then ascending id within
	 * each group.
	 */
	private static class HeaderMap extends TreeMap<Integer, HeaderField> {
		public HeaderMap() {
			super(new HeaderOrderComparator());
		}

		private static class HeaderOrderComparator implements Comparator<Integer> {
			private boolean isPriorityHeader(int headerId) {
				return headerId == 100728920
						|| headerId == 201785414
						|| headerId == 201785402
						|| headerId == 201457719
						|| headerId == 17301536
						|| headerId == 65590;
			}
			@Override
			public int compare(Integer o1, Integer o2) {
				boolean o1_ = isPriorityHeader(o1);
				boolean o2_ = isPriorityHeader(o2);
				if (o1_) {
					if (!o2_) {
						return -1;
					}
				} else {
					if (o2_) {
						return 1;
					}
				}
				// Ties and both-priority or both-normal pairs fall back to numeric id order.
				return o1 - o2;
			}
			@Override
			public boolean equals(Object other) {
				// Identity equality, so two comparator instances are never treated as the same
				// ordering.
				return other == this;
			}
		}
	}
}
