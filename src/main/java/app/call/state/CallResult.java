/*
 * Maps a finished call onto a small int result code from the record's type and duration, the
 * cause, an optional alternate cause and a reason text, all set beforehand through the setters.
 */
package app.call.state;

import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import util.Logger;

public class CallResult{

private int cause;

private String reason;

private int alt_cause;

public int getCause(){

return cause;

}

public String getReason(){

return reason;

}

/**
 * Type 2 and the default branch return 1 for any positive duration before a cause is checked; type
 * 3 ignores duration. Trace: type 2, duration 0, cause 487 gives 3, while the same cause on any
 * other type gives 2.
 */
public int computeResult(CallRecord info){

Logger.debug("CallActivity#CallResult", "Result:reason = " + reason);

if(info.getType() == 2){

if(info.getDuration() > 0L){
return 1;
}

if(cause == 487){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 3;
}

// Checked before the explicit codes, so if alt_cause equals 400, a cause of 400 yields 4 rather
// than 5.
if(cause == alt_cause){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 4;
}

if(cause == 486 
|| cause == 600){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 4;
}

if(cause == 400 || cause == 500){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 5;
}

Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 4;

}else if(info.getType() == 3){

if(cause == 487){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 2;
}

if(cause == 480){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 6;
}

Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 4;

}else{

if(info.getDuration() > 0L){
return 1;
}

if(cause == 487){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 2;
}

if(cause == 480){
Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 6;
}

Logger.debug("CallActivity#CallResult", "Result:cause = " + cause);
return 4;

}

}

public void setCause(int cause){

this.cause = cause;

}

public void setReason(String reason){

this.reason = reason;

}

/**
 * Package-private, so only code in app.call.state can set the alternate cause.
 */
void setAltCause(int cause){

this.alt_cause = cause;

}

}
