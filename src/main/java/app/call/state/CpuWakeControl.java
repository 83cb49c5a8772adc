/*
 * Keeps the CPU partly awake during a call by cycling a partial wake lock on a handler. start
 * posts a task that alternately holds the lock for 60 seconds and releases it for 180. stop
 * releases the lock and removes the task.
 */
package app.call.state;

import android.content.Context;
import android.os.Handler;

import util.Logger;
import util.WakeLockManager;

public class CpuWakeControl {

	private Handler handler;
	private Runnable wakeTask;
	private WakeLockManager wakeLock = null;


	public CpuWakeControl(Context context, Handler handler) {
		wakeLock = WakeLockManager.createInstance(context);
		this.handler = handler;
		wakeTask = new WakeTask(handler);
	}

	/*
	 * WakeLockManager CPUスリープ抑制ロックの取得
	 * */
	private void acquireWakeLock() {
		if (!isWakeLockHeld()) {
			wakeLock.acquire("CallActivity#CpuWakeControl", 0);
			Logger.info("CallActivity#CpuWakeControl", "Partial WakeLock acquire.");
		}
	}

	/*
	 * WakeLockManager CPUスリープ抑制ロックの解放
	 * */
	private void releaseWakeLock() {
		if (isWakeLockHeld()) {
			wakeLock.release("CallActivity#CpuWakeControl", 0);
			Logger.info("CallActivity#CpuWakeControl", "Partial WakeLock released.");
		}
	}

	/*
	 * WakeTask非同期タイマー処理の開始
	 * */
	public void start() {
		// Calling stop first keeps a single task cycle posted, so repeated starts do not stack.
		if (handler != null) {
			stop();
			handler.post(wakeTask);
		}
	}

	/*
	 * 後始末
	 * */
	public void destroy() {
		// Once the fields are nulled, start and stop do nothing.
		stop();
		wakeLock = null;
		handler = null;
		wakeTask = null;
		Logger.info("CallActivity#CpuWakeControl", "Partial WakeLock destroy.");
	}

	/*
	 * CPUスリープ抑制ロックの保持判定
	 * */
	public boolean isWakeLockHeld() {
		return wakeLock.isHeld("CallActivity#CpuWakeControl", 0);
	}

	/*
	 * ロックを解放し、WakeTaskを停止する
	 * */
	public void stop() {
		if (handler != null) {
			releaseWakeLock();
			handler.removeCallbacks(wakeTask);
		}
	}

	private class WakeTask implements Runnable {

		private Handler handler;

		public WakeTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Acquire and release check the held state first, so each run changes the lock at most
			// once.
			if (handler != null) {
				int delay;
				if (isWakeLockHeld()) {
					releaseWakeLock();
					delay = 180000;
				} else {
					acquireWakeLock();
					delay = 60000;
				}
				// ロック取得中は60秒後に解放、解放中は180秒後に再取得
				handler.postDelayed(this, delay);
			}
		}
	}
}
