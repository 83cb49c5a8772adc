/*
 * Keeps at most one pending timeout per int id, posted on a Handler and reported to a
 * TimeoutListener with the id and the param it was started with. The map of live tasks decides
 * what fires: a cancel removes both the posted Runnable and its entry, and a task that runs calls
 * the listener only if an entry for its id is still there. The start, restart, cancel and query
 * methods are synchronized on the manager.
 */
package app.call.state;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import util.Logger;

public class TimerManager {
	
public interface TimeoutListener {
	void onTimeout(int id, int param);
}

private Handler handler = null;

private HashMap <String, TimeoutTask> timers 
  = new HashMap <String, TimeoutTask> ();
private TimeoutListener listener = null;

public TimerManager(Handler handler, TimeoutListener listener){

	this.handler = handler;
	this.listener = listener;
	
	Logger.info("CallActivity#Timer", "create");

}

public synchronized void restartTimer(int id, int param, long interval){

String index = String.valueOf(id);

Logger.info("CallActivity#Timer", 
    "restartTimer: id="
        + index
        + " ch=" 
        + param
        + " value="
        + interval);

// Replaces any pending task: restartTimer(3, 1, 100) after startTimer(3, 0, 5000) fires once,
// after 100, with param 1.
if(timers.get(index) != null){

cancelTimer(id);
}

TimeoutTask task = new TimeoutTask(id, param);

timers.put(index, task);

handler.postDelayed(task, interval);
}

public synchronized void startTimer(int id, int param, long interval){

String index = String.valueOf(id);

Logger.info("CallActivity#Timer", 
	"startTimer: id="
		+ index
		+ " ch=" 
		+ param
		+ " value="
		+ interval);

// A second start for a live id is ignored and keeps the first interval and param.
if(timers.get(index) == null){

TimeoutTask task = new TimeoutTask(id, param);

timers.put(index, task);

handler.postDelayed(task, interval);

}else{

Logger.info("CallActivity#Timer",
    "startTimer: already started");
	
}

}

public synchronized void cancelTimer(int id){

String index = String.valueOf(id);

Logger.info("CallActivity#Timer", 
    "cancelTimer: id="
        + index);

TimeoutTask task = timers.get(index);

if(task != null){

handler.removeCallbacks(task);

timers.remove(index);

}else{

Logger.info("CallActivity#Timer", "cancelTimer: not started");

}

}

public synchronized void cancelAllTimers(){

Logger.info("CallActivity#Timer", "cancelTimer: all"); 

for(Map.Entry<String, TimeoutTask> entry : timers.entrySet()){

Logger.info("CallActivity#Timer", 
    "cancelTimer: id="
        + entry.getKey());

handler.removeCallbacks(entry.getValue());

}

// Entries are cleared after the loop, since removing them inside the entrySet iteration would
// throw ConcurrentModificationException.
timers.clear();

}

public synchronized boolean isTimerStarted(int id){

String index = String.valueOf(id);

TimeoutTask task = timers.get(index);

Logger.info("CallActivity#Timer", 
    "isTimerStarted: id="
        + index 
        + " : " 
        + (task != null));

return task != null;

}

private class TimeoutTask implements Runnable {

int id;
int param;

public TimeoutTask(int id, int param){

this.id = id;

this.param = param;

}

/**
 * Runs on the Handler's thread, so the listener is called there too.
 */
@Override
public void run(){

Logger.info("CallActivity#Timer", 
    "timeout: id="
        + id 
        + " ch=" 
        + param);

String index = String.valueOf(id);

TimeoutTask task = timers.get(index);

// fire only while the timer is still registered
if(task != null){

// The entry is removed before the listener runs, so onTimeout can start or restart the same id.
timers.remove(index);

listener.onTimeout(id, param);

}

}

}

}
