/*
 * Central hub that owns registered enablers, routes typed configuration reads and writes,
 * schedules delayed tasks and dispatches notices. Each routed accessor takes a target id. A null
 * id or "framework" selects the framework's own FrameworkConfig. An id equal to the one given to
 * setLocal selects that local ConfigBase. Any other id goes to the matching enabler's handler.
 * Notices with a destination go to that enabler, or else out through the Listener bus. Notices
 * without one go to every enabler except the sender, then to the bus. Subclasses supply delivery,
 * the local-value hooks and the event sink.
 */
package bus;

import callback.IoFailureException;
import callback.Listener;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import log.Logger;
import sip.TransactionLayer;
import app.util2.LoggerFactory;
import sip.uri.SipUri2;

public abstract class FrameworkCore {
    protected static final Logger log = LoggerFactory.forClass(FrameworkCore.class);
    /**
     * Keyed by enabler id. Each put, get and the shutdown loop synchronize on the map itself,
     * while broadcasts iterate a shallow copy rather than the live map.
     */
    protected final HashMap<String, Enabler> enablers;
    private FrameworkApi api;
    private Listener bus;
    private FrameworkConfig localBackend;
    private ConfigBase localHandler;
    private String localId;
    private ScheduledExecutorService executor;
    /**
     * Maps each scheduled TimerTask to its future so that cancelTask can find it. Entries are
     * removed under the map's lock when the task finishes or is cancelled.
     */
    private Map<TimerTask, ScheduledFuture<?>> scheduledTasks =
            new HashMap<TimerTask, ScheduledFuture<?>>();
    private Timer timer;
    /**
     * Starts at -1 and changes only through updateFrameworkState.
     */
    private int frameworkState;

    protected FrameworkCore(FrameworkApi fuser, Listener bus) {
        api = fuser;
        // A null api is rejected at once. A null bus is allowed and turns off the inter-framework
        // branches of dispatchNotice.
        if (api == null) {
            throw new IllegalArgumentException("fuser can't be null");
        }
        this.bus = bus;
        if(bus == null){
            log.info("Bus is null");
        }
        frameworkState = -1;
        localBackend = new FrameworkConfig(this);
        timer = new Timer("ImsFramework", true);
        enablers = new HashMap<String, Enabler>();
        // This single-thread executor runs tasks one at a time whenever scheduleTask does not hand
        // them to the api's scheduler.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Synchronizes on scheduledTasks. The lock is reentrant when cancelTask, which already holds
     * it, makes the call.
     */
    private void removeTask(TimerTask task) {
        synchronized (scheduledTasks) {
            log.debug("removing timer task");
            scheduledTasks.remove(task);
        }
    }

    private Map<String, Enabler> copyEnablers() {
        // Shallow clone. The raw cast is needed because HashMap.clone returns Object.
        return (Map) enablers.clone();
    }

    public abstract void deliverNotice(MessageEvent noticeMessage);

    /**
     * Clears cached values in the framework config, the local handler if one is set, and every
     * enabler's handler. It does not stop enablers or scheduled tasks.
     */
    public void shutdown() {
        localBackend.clearCache();
        ConfigBase configBase = localHandler;
        if (configBase != null) {
            configBase.clearCache();
        }
        synchronized (enablers) {
            for (Enabler enabler : enablers.values()) {
                ConfigBase configBase2 = enabler.getHandler();
                if (configBase2 != null) {
                    configBase2.clearCache();
                }
            }
        }
    }

    public void scheduleOnce(TimerTask timerTask, long j){
        // Passes false for fw, so the task always goes to the internal executor.
        scheduleTask(timerTask, j, false);
    }

    public void scheduleTask(final TimerTask task, long mesc, boolean fw) {
        // Delays under 1000 ms are raised to 1000 and logged. For example, 250 becomes 1000.
        if (mesc < 1000) {
            String str2 = "interval too short, mesc=[" + mesc + "]";
            log.info(str2);
            mesc = 1000;
        }
        // The lock is held while scheduling and storing the future. A task that finishes very
        // quickly therefore waits in removeTask until its entry is stored, and the entry is then
        // removed instead of being left behind.
        synchronized (scheduledTasks) {
            ScheduledFuture<?> job = null;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Runs in finally, so the entry is dropped even when the task throws.
                        removeTask(task);
                    }
                }
            };

            // the api's scheduler is used only when asked for and the framework flag allows it
            boolean isset = isFlagSet("framework", 131096);
            if(fw && isset){
                job = getApi().schedule(runnable, mesc, TimeUnit.MILLISECONDS);
            }else{
                job = executor.schedule(runnable, mesc, TimeUnit.MILLISECONDS);
            }
            // Scheduling the same TimerTask again replaces its stored future, so cancelTask then
            // reaches only the newest one.
            scheduledTasks.put(task, job);
        }
    }

    /**
     * A null id or "framework" is checked before the local id. For any other id, getEnabler
     * returns null when nothing is registered under it, and the chained getHandler call then
     * throws NullPointerException. Callers must pass a registered id.
     */
    public void setAddressFor(String str2, int s, InetAddress inet2) {
        Enabler enabler;
        if (str2 == null || "framework".equals(str2)) {
            localBackend.setInetAddress(s, inet2);
        } else {
            String str22 = localId;
            if (str22 != null && str22.equals(str2)) {
                localHandler.setInetAddress(s, inet2);
            }else{
                enabler = getEnabler(str2);
                enabler.getHandler().setInetAddress(s, inet2);
            }
        }
    }

    public abstract void setLocalAddress(int i, InetAddress inetAddress);

    /**
     * The id checked before the enabler map, so it shadows an enabler with the same id. Because
     * the "framework" test comes first, passing "framework" here never routes anything to
     * configBase.
     */
    public void setLocal(String str, ConfigBase configBase) {
        localId = str;
        localHandler = configBase;
    }

    /**
     * Same routing as setAddressFor, written with early returns. For example, with localId "x",
     * setFlag("x", k, true) writes localHandler, and setFlag("y", k, true) writes enabler y's
     * handler.
     */
    public void setFlag(String str2, int s, boolean bool) {
        if (str2 == null || "framework".equals(str2)) {
            localBackend.setBoolean(s, bool);
            return;
        }
        String str22 = localId;
        if (str22 == null || !str22.equals(str2)) {
            Enabler enabler2 = getEnabler(str2);
            enabler2.getHandler().setBoolean(s, bool);
            return;
        }
        localHandler.setBoolean(s, bool);
    }

    public abstract void setLocalFlag(int i, boolean bool);

    public void setIntValue(String str2, int s, int type) {
        Enabler enabler;
        if (str2 == null || "framework".equals(str2)) {
            localBackend.setInt(s, type);
        } else {
            String str22 = localId;
            if (str22 != null && str22.equals(str2)) {
                localHandler.setInt(s, type);
            }else{
                enabler = getEnabler(str2);
                enabler.getHandler().setInt(s, type);
            }
        }
    }

    public abstract void setLocalIntValue(int i, int i2);

    public void setLongValue(String str2, int s, long j) {
        Enabler enabler;
        if (str2 == null || "framework".equals(str2)) {
            localBackend.setLong(s, j);
        } else {
            String str22 = localId;
            if (str22 != null && str22.equals(str2)) {
                localHandler.setLong(s, j);
            }else{
                enabler = getEnabler(str2);
                enabler.getHandler().setLong(s, j);
            }
        }
    }

    /**
     * Returns true only on a real change. For example, -1 -> 0 logs and returns true, while a
     * repeated 0 returns false without logging.
     */
    protected boolean updateFrameworkState(int newState) {
        if (frameworkState != newState) {
            String logmsg =
                    new StringBuffer()
                            .append("update framework state. [")
                            .append(ServiceStates.describeService(frameworkState))
                            .append("] -> [")
                            .append(ServiceStates.describeService(newState))
                            .append("]")
                            .toString();
            log.info(logmsg);
            frameworkState = newState;
            return true;
        }
        return false;
    }

    public void setStringValue(String str2, int s, String str) {
        Enabler enabler;
        if (str2 == null || "framework".equals(str2)) {
            localBackend.setString(s, str);
        } else {
            String str22 = localId;
            if (str22 != null && str22.equals(str2)) {
                localHandler.setString(s, str);
            }else{
                enabler = getEnabler(str2);
                enabler.getHandler().setString(s, str);
            }
        }
    }

    public abstract void setLocalStringValue(int i, String str);

    public void setObject(String str2, int s, SipUri2 sipUri) {
        Enabler enabler;
        if (str2 == null || "framework".equals(str2)) {
            localBackend.setUri(s, sipUri);
        } else {
            String str22 = localId;
            if (str22 != null && str22.equals(str2)) {
                localHandler.setUri(s, sipUri);
            }else{
                enabler = getEnabler(str2);
                enabler.getHandler().setUri(s, sipUri);
            }
        }
    }

    public abstract void setLocalObject(int i, SipUri2 uri);

    /**
     * A repeated id replaces the earlier map entry. Capabilities are added to the event sink after
     * the map lock is released, and a null array adds none.
     */
    public void addEnabler(Enabler enabler) {
        String str2 =
                new StringBuffer().append("addEnabler. id=[").append(enabler.getId()).append("]").toString();
        log.debug(str2);
        synchronized (enablers) {
            enablers.put(enabler.getId(), enabler);
        }
        TransactionHandler[] caps = enabler.getCapabilities();
        if (caps != null) {
            for (int i = 0; i < caps.length; i++) {
                getEventSink().addTransaction(caps[i]);
            }
        }
    }

    /**
     * Cancels the task with interruption if it is pending or running, then drops its entry. An
     * unknown or finished task only reaches removeTask.
     */
    public void cancelTask(TimerTask timerTask) {
        synchronized (scheduledTasks) {
            Future future = scheduledTasks.get(timerTask);
            if(future != null){
                future.cancel(true);
            }
            removeTask(timerTask);
        }
    }

    /**
     * The subclass hook runs first, while the timer, executor and map are still in place.
     * shutdownNow then interrupts running tasks and discards queued ones, so later executor
     * scheduling is rejected. Afterwards getApi and getBus return null.
     */
    public void destroy() {
        onDestroy();
        timer.cancel();
        timer = null;
        executor.shutdownNow();
        enablers.clear();
        api = null;
        bus = null;
    }

    protected abstract void onDestroy();

    public void dispatchNotice(MessageEvent msgEvent, boolean iinter) {
        Enabler enabler;
        String destination = msgEvent.getDestination();
        // With no bus, iinter becomes false, so notices that no enabler takes are dropped.
        iinter = iinter && bus != null;
        // A named destination reaches only that enabler when it is registered. Otherwise it goes
        // to the bus, and otherwise it is dropped with just a trace log.
        if (destination != null) {
            enabler = getEnabler(destination);
            if(enabler != null){
                Logger logger = log;
                if(logger.isTraceEnabled()){
                    logger.trace(
                        new StringBuffer()
                                .append("dispatchNotice <intra-framework>: dst=[")
                                .append(destination)
                                .append("], notice=[")
                                .append(msgEvent)
                                .append("]")
                                .toString());
                }
                enabler.handleNotice(msgEvent);
            }else if(iinter){
                Logger logger = log;
                if(logger.isTraceEnabled()){
                    logger.trace("" + new StringBuffer()
                            .append("dispatchNotice <inter-framework>: dst=[")
                            .append(destination)
                            .append("], notice=[")
                            .append(msgEvent).append("]").toString());
                }
                try{
                    // A RuntimeException from the bus is logged and swallowed, so the caller
                    // continues normally.
                    bus.onResult(msgEvent);
                }catch(RuntimeException re){
                    log.error("failed to dispatchNotice <inter-framework>: dst=[" + destination + "], notice=[" + msgEvent + "]", re);
                }
            }else{
                String str3;
                Logger logger = log;
                if(logger.isTraceEnabled()){
                    str3 = "dispatchNotice: no targets are found; dst=["+destination+"], notice=["+msgEvent+"]";
                    logger.trace(str3);
                }
            }
        }else{
            Logger logger = log;
            if(logger.isTraceEnabled()){
                logger.trace("" + new StringBuffer().append("dispatchNotice <intra-broadcast>: dst=[BROADCAST], notice=[").append(msgEvent).append("]").toString());
            }
            // Iterates a copy of the map and skips the enabler whose id equals the notice's
            // source, so the sender does not receive its own notice. getSource must not be null
            // here. An exception from one enabler's handleNotice is not caught, so it ends the
            // loop before the bus is reached.
            for (Enabler next : copyEnablers().values()) {
                String enablerId = next.getId();
                if (!msgEvent.getSource().equals(enablerId)) {
                    Logger logger2 = log;
                    if(logger2.isTraceEnabled()){
                        logger2.trace("" + new StringBuffer().append("dispatchNotice <intra-broadcast>: dst=[BROADCAST], enabler=[").append(enablerId).append("]").toString());
                    }
                    next.handleNotice(msgEvent);
                }
            }
            if(iinter){
                Logger logger3 = log;
                if(logger3.isTraceEnabled()){
                    logger3.trace("" + new StringBuffer().append("dispatchNotice <inter-broadcast>: dst=[BROADCAST], notice=[").append(msgEvent).append("]").toString());
                }
                try{
                    bus.onResult(msgEvent);
                }catch(RuntimeException re2){
                    log.error("failed to dispatchNotice <inter-broadcast>: dst=[BROADCAST], notice=[" + msgEvent + "]", re2);
                }
            }
        }
    }

    /**
     * Same routing as the setters. An unregistered enabler id throws NullPointerException at
     * getHandler.
     */
    public InetAddress getAddress(String str, int s) {
        if (str == null || "framework".equals(str)) {
            return localBackend.getInetAddress(s);
        }
        String str22 = localId;
        if (str22 == null || !str22.equals(str)) {
            return getEnabler(str).getHandler().getInetAddress(s);
        }
        return localHandler.getInetAddress(s);
    }

    public abstract InetAddress getLocalAddress(int i) throws IoFailureException;

    /**
     * scheduleTask calls this with "framework", so that check reads localBackend directly.
     */
    public boolean isFlagSet(String str, int s) {
        if (str == null || "framework".equals(str)) {
            return localBackend.getBoolean(s);
        }
        String str2 = localId;
        if (str2 == null || !str2.equals(str)) {
            return getEnabler(str).getHandler().getBoolean(s);
        }
        return localHandler.getBoolean(s);
    }

    public abstract boolean isLocalFlag(int s) throws IoFailureException;

    public final Listener getBus() {
        return bus;
    }

    public final FrameworkConfig getBackend() {
        return localBackend;
    }

    /**
     * Returns null for an unknown id. The routed accessors use the result without checking it.
     */
    public Enabler getEnabler(String str) {
        Enabler enabler;
        synchronized (enablers) {
            enabler = enablers.get(str);
        }
        return enabler;
    }

    public int getIntValue(String str, int s) {
        Enabler enabler;
        if (str == null || "framework".equals(str)) {
            return localBackend.getInt(s);
        }
        String str22 = localId;
        if(str22 == null || !str22.equals(str)){
            enabler = getEnabler(str);
            return enabler.getHandler().getInt(s);
        }
        return localHandler.getInt(s);
    }

    public abstract int getLocalInt(int i);

    public abstract Object getLocalObject(int i) throws IoFailureException;

    public abstract TransactionLayer getEventSink();

    public int getFrameworkState() {
        return frameworkState;
    }

    public String getStringValue(String str, int s) {
        Enabler enabler;
        if (str == null || "framework".equals(str)) {
            return localBackend.getString(s);
        }
        String str22 = localId;
        if(str22 == null || !str22.equals(str)){
            enabler = getEnabler(str);
            return enabler.getHandler().getString(s);
        }
        return localHandler.getString(s);
    }

    public abstract String getLocalString(int i) throws IoFailureException;

    public SipUri2 getObjectValue(String str, int s) {
        Enabler enabler;
        if (str == null || "framework".equals(str)) {
            return localBackend.getUri(s);
        }
        String str22 = localId;
        if(str22 == null || !str22.equals(str)){
            enabler = getEnabler(str);
            return enabler.getHandler().getUri(s);
        }
        return localHandler.getUri(s);
    }

    public abstract SipUri2 getLocalQuality(int i) throws IoFailureException;

    // The same accessors under the names most callers use.

    public int getInt(String enablerId, int key) {
        return getIntValue(enablerId, key);
    }

    public void setInt(String enablerId, int key, int value) {
        setIntValue(enablerId, key, value);
    }

    public boolean getBoolean(String enablerId, int key) {
        return isFlagSet(enablerId, key);
    }

    public boolean isEnabled(String enablerId, int key) {
        return isFlagSet(enablerId, key);
    }

    public void setBoolean(String enablerId, int key, boolean value) {
        setFlag(enablerId, key, value);
    }

    public String getString(String enablerId, int key) {
        return getStringValue(enablerId, key);
    }

    public void setString(String enablerId, int key, String value) {
        setStringValue(enablerId, key, value);
    }

    public SipUri2 getUri(String enablerId, int key) {
        return getObjectValue(enablerId, key);
    }

    /**
     * Returns the same SipUri2 as getUri, typed as Object.
     */
    public Object getValue(String enablerId, int key) {
        return getObjectValue(enablerId, key);
    }

    public void setUri(String enablerId, int key, SipUri2 value) {
        setObject(enablerId, key, value);
    }

    public InetAddress getInetAddress(String enablerId, int key) {
        return getAddress(enablerId, key);
    }

    public void setAddress(String enablerId, int key, InetAddress value) {
        setAddressFor(enablerId, key, value);
    }

    public void setLong(String enablerId, int key, long value) {
        setLongValue(enablerId, key, value);
    }

    // The framework's own (local) values under the one-key names callers use.

    public int getInt(int key) {
        return getLocalInt(key);
    }

    public String getString(int key) throws IoFailureException {
        return getLocalString(key);
    }

    public boolean getBoolean(int key) throws IoFailureException {
        return isLocalFlag(key);
    }

    public Object getObject(int key) throws IoFailureException {
        return getLocalObject(key);
    }

    public void setString(int key, String value) {
        setLocalStringValue(key, value);
    }

    public void setUri(int key, SipUri2 value) {
        setLocalObject(key, value);
    }

    public void setBoolean(int key, boolean value) {
        setLocalFlag(key, value);
    }

    public FrameworkApi getApi() {
        return api;
    }

    public boolean isCoverageEnabled() {
        boolean z = false;
        try {
            // True only when the local int under key 65541 equals 1. InfoTypeNames names that key
            // I_COVERAGE_STATE. Any exception from the hook counts as false.
            if (getLocalInt(65541) == 1) {
                z = true;
            }
        } catch (Exception e) {
        }
        return z;
    }

    public abstract boolean isStarted();
}
