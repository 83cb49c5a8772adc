/*
 * Drives two one-shot tasks on a shared static daemon Timer. A retransmit task resends the
 * response through router.forwardMessage and schedules its successor, and a timeout task ends
 * everything. start arms both once; stop sets the flag and cancels whichever tasks are current. A
 * stopped instance can never be started.
 */
package sip;

import app.util2.LoggerFactory;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import log.Logger;

/**
 * Retransmits a 2xx response to INVITE (RFC 3261 13.3.1.4) from T1 on, doubling up to T2, until
 * the ACK stops it. When no ACK comes within 64*T1 it gives up, drops itself from the router and
 * reports ACK_NOT_RECEIVED.
 */
public class Invite2xxRetransmitter {

	private static Logger log = LoggerFactory.forClass(Invite2xxRetransmitter.class);

	private static Timer timer = new Timer("2xx", true);

	private SipResponse response;

	private DialogId requestSessionId;

	private DialogId responseSessionId;

	private SipMessageRouter router;

	/**
	 * started and stopped are guarded by this, so calling stop before start turns start into a
	 * no-op.
	 */
	private boolean started = false;

	private boolean stopped = false;

	private RetransmitTask retransmitTask;

	private TimeoutTask timeoutTask;

	public Invite2xxRetransmitter(SipResponse response, DialogId requestSessionId, DialogId responseSessionId,
			SipMessageRouter router) {
		this.response = response;
		this.requestSessionId = requestSessionId;
		this.responseSessionId = responseSessionId;
		this.router = router;
	}

	public DialogId getRequestSessionId() {
		return requestSessionId;
	}

	public DialogId getResponseSessionId() {
		return responseSessionId;
	}

	public int getStatusCode() {
		return response.getStatusCode3();
	}

	/**
	 * The CSeq number of the response, which the ACK must carry.
	 */
	public long getTimeout() {
		return response.getExpires();
	}

	public synchronized void start() {
		if (started || stopped) {
			return;
		}
		started = true;
		retransmitTask = new RetransmitTask(router.getTimerD());
		schedule(retransmitTask, retransmitTask.interval);
		timeoutTask = new TimeoutTask();
		schedule(timeoutTask, router.getTimerE());
	}

	public synchronized void stop() {
		stopped = true;
		if (retransmitTask != null) {
			retransmitTask.cancel();
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	private void schedule(TimerTask task, long delay) {
		// Same replace-and-retry-once pattern as TransactionManager.scheduleTimer, but on this
		// class's own timer.
		try {
			timer.schedule(task, delay);
		} catch (Throwable t) {
			log.error("Failed to schedule TimerTask", t);
			timer.cancel();
			timer = new Timer("2xx", true);
			timer.schedule(task, delay);
		}
	}

	private class RetransmitTask extends TimerTask {
		private final long interval;

		RetransmitTask(long interval) {
			this.interval = interval;
		}

		@Override
		public void run() {
			if (isStopped()) {
				return;
			}
			try {
				router.forwardMessage(false, null, response);
			} catch (SipException e) {
				log.error("Failed to retransmit 2xx/INVITE", e);
			} catch (IOException e) {
				log.error("Failed to retransmit 2xx/INVITE", e);
			}
			synchronized (Invite2xxRetransmitter.this) {
				if (!stopped) {
					// A TimerTask runs only once, so each resend schedules a fresh task. The gap
					// doubles, capped at router.getTimerT1(); for example, with getTimerD 500 and
					// getTimerT1 4000 the gaps are 500, 1000, 2000, 4000, 4000. Rescheduling
					// happens under the lock so that stop always cancels the newest task.
					retransmitTask = new RetransmitTask(Math.min(interval * 2, router.getTimerT1()));
					schedule(retransmitTask, retransmitTask.interval);
				}
			}
		}
	}

	private class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			if (isStopped()) {
				return;
			}
			log.warn("no ACK received for 2xx/INVITE,sessionId=[" + responseSessionId + "]");
			// stop runs first, so no further resend is scheduled once the failure is reported.
			stop();
			router.remove2xxHandler(Invite2xxRetransmitter.this);
			router.handleEvent(new TransactionEvent(TransactionEvent.EventType.Error,
					TransactionEvent.ErrorSubType.ACK_NOT_RECEIVED, response.getRequest(), response));
		}
	}
}
