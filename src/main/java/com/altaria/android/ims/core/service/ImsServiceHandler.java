/*
 * Runs posted events one at a time on a dedicated background thread and holds a WakeLockManager
 * lock from the moment an event is queued until the queue is empty. sendMessage encodes an
 * ImsEvent as its ordinal and queues it on a SequentialMessageHandler. That handler maps the
 * ordinal back and can drop the event when another of the same type is still queued. Otherwise it
 * calls the listener under a lock shared with stop. After stop, sending and the two queries return
 * early.
 */
package com.altaria.android.ims.core.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import util.Logger;
import util.WakeLockManager;
import ims.ImsEvent;

public class ImsServiceHandler
{
  /**
   * Shared with the handler thread. quitLooper waits here for a listener call in progress, and
   * handleMessage reads looperQuit under it.
   */
  private Object lock = new Object();

  private ImsServiceMessageListener listener;
  private SequentialMessageHandler sequentialHandler;
  private Looper looper;
  private boolean looperQuit;
  private final WakeLockManager wakeLockManager;
  private ImsEvent[] ignoredTypes;



  public ImsServiceHandler(Context context, ImsServiceMessageListener listener, ImsEvent[] ignoredTypes)
  {
    Logger.debug("ImsServiceHandlerThread", "create");
    this.listener = listener;
    this.looperQuit = false;

    HandlerThread thread = new HandlerThread("ImsService");
    // getLooper waits until the started thread has created its looper, so the handler is never
    // built on a null looper.
    thread.start();

    this.looper = thread.getLooper();
    this.sequentialHandler = new SequentialMessageHandler(this, this.looper);

    this.wakeLockManager = WakeLockManager.createInstance(context);
    this.ignoredTypes = ignoredTypes;
  }



  public interface ImsServiceMessageListener
  {
    public abstract void handleMessage(Message paramMessage);
  }



  private static final class SequentialMessageHandler extends Handler
  {
    /**
     * Weak, so a queued message does not keep the owner alive. If the owner has been collected,
     * the message is dropped.
     */
    private final WeakReference<ImsServiceHandler> ownerRef;
    private Object lock = new Object();
    private ImsEvent currentType;



    public SequentialMessageHandler(ImsServiceHandler imsServiceHandler, Looper looper)
    {
      super(looper);
      this.ownerRef = new WeakReference(imsServiceHandler);
      setCurrentType(null);
    }




    private void setCurrentType(ImsEvent type) {
      synchronized (this.lock) {
        this.currentType = type;
      }
    }




    protected boolean isCurrentType(ImsEvent type) {
      synchronized (this.lock) {
        return this.currentType == type;
      }
    }




    public void handleMessage(Message msg)
    {
      // Relies on what being an ordinal, as sendMessageInternal sets it.
      ImsEvent type = ImsEvent.values()[msg.what];
      setCurrentType(type);

      ImsServiceHandler owner = this.ownerRef.get();
      if (owner == null) {
        Logger.warn("ImsServiceHandlerThread", "handleMessage: Object has been cleared.");
        setCurrentType(null);
        return;
      }

      // For the configured types, skip this message when another of the same type is still queued
      if (owner.ignoredTypes != null) {
        for (ImsEvent ignordType : owner.ignoredTypes) {
          // Example: three queued events of one ignored type run as skip, skip, handle, because
          // only the last finds no other of its type queued.
          if ((type == ignordType) &&
            (owner.hasMessages(ignordType))) {
            Logger.debug("ImsServiceHandlerThread", "handleMessage: Ignore duplicate message: " + type.toString() + msg);
            setCurrentType(null);
            // The wake lock stays held on this path, since the queued duplicate will reach
            // releaseWakeLock later.
            return;
          }
        }
      }
      synchronized (owner.lock)
      {
        // Once quitLooper has set the flag, a message already taken from the queue is logged and
        // not delivered.
        if (owner.looperQuit) {
          Logger.warn("ImsServiceHandlerThread", "handleMessage abort: looper already quit.");
        } else {
          Logger.debug("ImsServiceHandlerThread", "handleMessage: start " + type.toString() + " " + msg);
          owner.listener.handleMessage(msg);
          Logger.debug("ImsServiceHandlerThread", "handleMessage: end");
        }
      }
      setCurrentType(null);
      // Runs after the current message has left the queue, so the lock is released only if nothing
      // else waits.
      owner.releaseWakeLock();
    }
  }



  private boolean hasPendingMessages()
  {
    if (this.sequentialHandler == null) {
      Logger.info("ImsServiceHandlerThread", "hasMessages: mSequentialHandler is null.");
      return false;
    }
    for (int i = 0; i < ImsEvent.values().length; i++) {
      int msgType = ImsEvent.values()[i].ordinal();
      if (this.sequentialHandler.hasMessages(msgType)) {
        return true;
      }
    }
    return false;
  }



  private void quitLooper() {
    synchronized (this.lock) {
      Logger.debug("ImsServiceHandlerThread", "looper quit");
      this.looper.quit();
      this.looperQuit = true;
      Logger.info("ImsServiceHandlerThread", "looper quit done");
    }
  }



  private void sendMessageInternal(ImsEvent event, int arg1, int arg2, Object obj)
  {
    if (this.sequentialHandler == null) {
      Logger.info("ImsServiceHandlerThread", "sendMessage: mSequentialHandler is null.");
      return;
    }

    Message msg = this.sequentialHandler.obtainMessage(event.ordinal(), arg1, arg2, obj);
    // Acquiring before queuing makes the lock cover the gap until the handler thread runs the
    // message.
    acquireWakeLock();
    Logger.debug("ImsServiceHandlerThread", "sendMessage: " + event.toString() + " " + msg);
    // sendMessage returns false once the looper has quit. The lock is then released unless other
    // messages are still queued.
    if (!this.sequentialHandler.sendMessage(msg)) {
      Logger.warn("ImsServiceHandlerThread", "sendMessage: " + event.toString() + " Failed to sendMessage. Looper may quit");
      releaseWakeLock();
    }
  }



  public synchronized boolean isHandlingMessage(ImsEvent event)
  {
    if (this.sequentialHandler == null) {
      Logger.info("ImsServiceHandlerThread", "handlingMessage: mSequentialHandler is null.");
      return false;
    }

    return this.sequentialHandler.isCurrentType(event);
  }



  public synchronized boolean hasMessages(ImsEvent event)
  {
    if (this.sequentialHandler == null) {
      Logger.info("ImsServiceHandlerThread", "hasMessages: mSequentialHandler is null.");
      return false;
    }

    return this.sequentialHandler.hasMessages(event.ordinal());
  }



  public synchronized void sendMessage(ImsEvent event, int arg1, int arg2, Object obj)
  {
    sendMessageInternal(event, arg1, arg2, obj);
  }



  public void stop()
  {
    Logger.debug("ImsServiceHandlerThread", "stop");
    quitLooper();
    synchronized (this) {
      // With the handler cleared, hasPendingMessages reports false, so releaseWakeLock below does
      // release.
      this.sequentialHandler = null;
      // Messages discarded by the quit never reach handleMessage, so the wake lock is released here.
      if (this.wakeLockManager.isHeld("ImsServiceHandlerThreadPartialLock", 0)) {
        releaseWakeLock();
      }
    }
    Logger.debug("ImsServiceHandlerThread", "stop done");
  }



  protected synchronized void acquireWakeLock()
  {
    // Acquires only when not already held, so many queued messages share one acquisition and one
    // release.
    if (!this.wakeLockManager.isHeld("ImsServiceHandlerThreadPartialLock", 0)) {
      Logger.info("ImsServiceHandlerThread", "Acquire wakelock");
      this.wakeLockManager.acquire("ImsServiceHandlerThreadPartialLock", 0);
    }
  }



  // Keeps the wake lock while any message is still queued
  protected synchronized void releaseWakeLock()
  {
    if (!hasPendingMessages()) {
      Logger.info("ImsServiceHandlerThread", "Release wakelock");
      this.wakeLockManager.release("ImsServiceHandlerThreadPartialLock", 0);
    }
  }
}
