/*
 * Carries a notification to the context through notifyContext, pairing a category (EventType) with
 * a detail (SubType) and the request and response involved, either of which may be null. Fields
 * are set only in the constructor.
 */
package sip;

public class TransactionEvent {

	/**
	 * Lets NoticeSubType and ErrorSubType share one field; name() is supplied by each enum.
	 */
	public interface SubType {
		String name();
	}

	public enum NoticeSubType implements SubType {
		INVITE_100_TRING
	}

	public enum ErrorSubType implements SubType {
		FATAL_RESP, // SIP响应消息类型不能正确处理
		TXN_TIMEOUT, // 事务超时
		TXN_TERMINATED, // 事务异常终止
		ACK_NOT_RECEIVED, // ACK消息未收到
		PRACK_NOT_RECEIVED, // PRACK消息未收到
		NETWORK_IO, // 网络IO失败
		GENERIC // 其它类型的错误
	}

	public enum EventType {
		Notice, // 通知消息
		Error, // 协议栈层面的异常
		SipOutbound // 需要发送sip消息
	}

	/**
	 * The field named eventType holds the SubType and the one named subType holds the EventType.
	 * The getters return by type, so getSubType reads eventType.
	 */
	private SubType eventType; // 事件子类型
	private EventType subType; // 事件类型

	private SipRequest request;
	private SipResponse response;

	public TransactionEvent(EventType subType, SubType eventType, SipRequest request,
			SipResponse response) {
		this.subType = subType;
		this.eventType = eventType;
		this.request = request;
		this.response = response;
	}

	public SubType getSubType() {
		return eventType;
	}

	public EventType getEventType() {
		return subType;
	}

	public SipRequest getRequest() {
		return request;
	}

	public SipResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "eventType=[" + getEventType() + "],subType=[" + getSubType() + "]";
	}
}
