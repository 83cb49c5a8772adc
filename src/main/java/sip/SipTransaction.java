/*
 * Provides the base for transactions that hold an id, the request that began them, a state number
 * from the constants below and a terminated flag. Timeout values come from the shared
 * TransactionManager, and scheduleTimer hands a TransactionTimer to it with that timer's own
 * delay. When the timer fires it marks itself cancelled and calls the subclass's onTimeout.
 * Subclasses move through states with setState.
 */
package sip;

import app.util2.LoggerFactory;
import java.util.TimerTask;
import log.Logger;

public abstract class SipTransaction implements TransactionIdentifiable
{
  public static final int CALLING = 1;
  public static final int TRYING = 2;
  public static final int PROCEEDING = 3;
  public static final int COMPLETED = 4;
  public static final int CONFIRMED = 5;
  public static final int TERMINATED = 6;

  private static final Logger LOG          = LoggerFactory.forClass(SipTransaction.class);
  private boolean             terminated;
  /**
   * 0 means no state yet and is shown as UNDEFINED by stateName.
   */
  private int                 state       = 0;
  private TransactionId       transactionId;
  private SipRequest          request;
  private TransactionManager            timers;
  private MessageHandler         listener    = null;

  protected SipTransaction(TransactionId theTransactionId, SipRequest theRequest, TransactionManager theTimers, MessageHandler theListener)
  {
    this.transactionId = theTransactionId;
    this.request = theRequest;
    this.timers = theTimers;
    this.listener = theListener;
  }

  public static String stateName(int state)
  {
    switch (state)
    {
    case 0:
      return "UNDEFINED";
    case 1:
      return "CALLING";
    case 2:
      return "TRYING";
    case 3:
      return "PROCEEDING";
    case 4:
      return "COMPLETED";
    case 5:
      return "CONFIRMED";
    case 6:
      return "TERMINATED";
    default:
      return "UNKNOWN";
    }
  }

  public SipRequest getRequest()
  {
    return this.request;
  }

  public int getState()
  {
    return this.state;
  }

  /**
   * The letter in each getTimeoutX name does not match the TransactionManager getter it reads: A
   * reads TimerM, B TimerJ, C TimerB, D TimerK, E TimerG, F TimerH, G TimerI, H TimerD, I TimerE
   * and J TimerA.
   */
  public long getTimeoutA()
  {
    return this.timers.getTimerM();
  }

  public long getTimeoutB()
  {
    // Like E, F and G, this returns 0 once the transaction is terminated.
    if (isTerminated())
      return 0L;
    return this.timers.getTimerJ();
  }

  public long getTimeoutC()
  {
    return this.timers.getTimerB();
  }

  public long getTimeoutD()
  {
    return this.timers.getTimerK();
  }

  public long getTimeoutE()
  {
    if (isTerminated())
      return 0L;
    return this.timers.getTimerG();
  }

  public long getTimeoutF()
  {
    if (isTerminated())
      return 0L;
    return this.timers.getTimerH();
  }

  public long getTimeoutG()
  {
    if (isTerminated())
      return 0L;
    return this.timers.getTimerI();
  }

  public long getTimeoutH()
  {
    return this.timers.getTimerD();
  }

  public long getTimeoutI()
  {
    return this.timers.getTimerE();
  }

  public long getTimeoutJ()
  {
    return this.timers.getTimerA();
  }

  @Override
  public TransactionId getId()
  {
    return this.transactionId;
  }

  protected TransactionManager getTimers()
  {
    return this.timers;
  }

  public boolean isTerminated()
  {
    return this.terminated;
  }

  /**
   * The delay is taken from the timer itself, so each TransactionTimer must be built with the
   * delay it should wait.
   */
  protected void scheduleTimer(TransactionTimer timer)
  {
    this.timers.scheduleTimer(timer, timer.getDelay());
  }

  protected abstract void onTimeout(TransactionTimer paramTransactionTimer);

  public void setTerminated(boolean terminated)
  {
    this.terminated = terminated;
  }

  /**
   * Logs the old and new state names at trace level, then assigns the new state without checking
   * which transitions are allowed.
   */
  protected void setState(int newState)
  {
    if (LOG.isTraceEnabled())
      LOG.trace("setState:[" + stateName(this.state) + "]->[" + stateName(newState) + "], transaction=[" + getId() + "]");
    this.state = newState;
  }

  /**
   * Carries a one-character timer type and a delay. onTimeout can read the type through
   * getTimerType to tell which timer fired.
   */
  protected class TransactionTimer extends TimerTask
  {
    private boolean cancelled = false;
    private char    timerType;
    private long    delay;

    public TransactionTimer(char timerType, long theDelay)
    {
      this.timerType = timerType;
      this.delay = theDelay;
    }

    public char getTimerType()
    {
      return this.timerType;
    }

    public long getDelay()
    {
      return this.delay;
    }

    public boolean isCancelled()
    {
      return this.cancelled;
    }

    @Override
    public boolean cancel()
    {
      // The flag is set before delegating, so isCancelled is true even when super.cancel returns
      // false.
      this.cancelled = true;
      return super.cancel();
    }

    @Override
    public void run()
    {
      // A fired timer also reports isCancelled as true; it then hands itself to the enclosing
      // transaction's onTimeout.
      this.cancelled = true;
      SipTransaction.this.onTimeout(this);
    }
  }
}
