/*
 * Same terminate flow as DisconnectingState under its own singleton and code, except that a
 * timeout only re-enables noise suppression for timer 1, so timers 2 and 5 no longer call done()
 * here.
 */
package app.call.state;

import util.Logger;

public class EndCardState 
extends DisconnectingState{

private static EndCardState instance5 = null;

public static CallState getInstance(){

if(instance5 == null){

instance5 = new EndCardState();

Logger.info("CallActivity#State0920", "create");

}

return instance5;

}

@Override
public String getStateCode(){

return "0920";

}

@Override
public String getStateDescription(){

return "Terminate - End card";

}

@Override
public String getStateTag(){

return "CallActivity#State0920";

}

@Override
public void onTimeout(CallContext context, int id, int ch){

if(id == 1){
context.getConnection(ch).enableNoiseSuppress();
}
}

}
