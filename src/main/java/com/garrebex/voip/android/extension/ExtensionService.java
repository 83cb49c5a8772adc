/*
 * Bound service that exposes IExtensionService to other components. Clients call sendMessage for
 * actions and request for data. Contact and call-log queries go straight to ContactProvider.
 * Call-control commands are passed on to the single registered IExtensionServiceListener as
 * message 401 carrying a CallAction under "obj", and call-state or hold-state queries are answered
 * by that listener. The callback field is shared by both methods, so until a listener is set,
 * call-control messages are dropped and state queries return null. Binding succeeds only for one
 * intent action.
 */
package com.garrebex.voip.android.extension;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.call.extension.CallLogEntry;
import app.call.extension.CommandType;
import app.call.extension.IExtensionService;
import app.call.extension.IExtensionServiceListener;
import app.call.state.CallAction;

import contacts.ContactProvider;

import util.Logger;
import util.SdkCompat;

public class ExtensionService extends Service {
    private String                  tag      = "ExtensionService";
    private final IExtensionService.Stub stub = new ExtensionServiceStub();

    private IExtensionServiceListener callback;

    private final class ExtensionServiceStub extends IExtensionService.Stub {
        @Override
        public void setExtensionListener(IExtensionServiceListener listener) {
            // Replaces any earlier listener, since only one is kept; passing null turns off
            // forwarding of commands and state queries.
            callback = listener;
        }

        @Override
        public void sendMessage(int commandType, Bundle message) throws RemoteException {
            CommandType type = CommandType.fromId(commandType);
            switch (type) {
                case START_CALL:
                    // START_CALL needs a non-null message bundle; a missing "phone_id" becomes -1.
                    String  number = message.getString("number");
                    String  name   = message.getString("name");
                    long phoneId = message.getLong("phone_id", -1);
                    ContactProvider.startCall(getApplicationContext(), number, name, phoneId);
                    break;
                case CANCEL_CALL:
                    // Notify the listener of a cancel operation
                    if (callback != null) {
                        Bundle b = new Bundle();
                        // All call-control commands use message id 401 and differ only in the
                        // CallAction code: 1 for cancel, 2 accept, 3 reject, 4 end.
                        b.putSerializable("obj", new CallAction(1));
                        callback.onMessage(401, b);
                    }
                    break;
                case ACCEPT_CALL:
                    // Notify the listener of an accept operation
                    if (callback != null) {
                        Bundle b = new Bundle();
                        b.putSerializable("obj", new CallAction(2));
                        callback.onMessage(401, b);
                    }
                    break;
                case REJECT_CALL:
                    // Notify the listener of a reject operation
                    if (callback != null) {
                        Bundle b = new Bundle();
                        b.putSerializable("obj", new CallAction(3));
                        callback.onMessage(401, b);
                    }
                    break;
                case END_CALL:
                    // Notify the listener of an end operation
                    if (callback != null) {
                        Bundle b = new Bundle();
                        b.putSerializable("obj", new CallAction(4));
                        callback.onMessage(401, b);
                    }
                    break;
                case HOLD:
                    // Notify the listener of a hold operation depending on the current hold state
                    if (callback != null) {
                        // Asks the listener for the current hold state through this stub's own
                        // GET_HOLD_STATE path and reuses the returned bundle as the message; a
                        // null answer means nothing is sent.
                        Bundle holdState = this.request(CommandType.GET_HOLD_STATE.getId(), null);
                        if (holdState == null) {
                            return;
                        }

                        // A missing "hold" key counts as false, so the action becomes
                        // CallAction(8, 1); a held call gives CallAction(8, 2).
                        boolean hold = holdState.getBoolean("hold", false);
                        holdState.putSerializable("obj",
                                new CallAction(8, hold ? 2 : 1));

                        callback.onMessage(401, holdState);
                    }
                    break;
                default:
                    // NOP
                    break;
            }
        }

        @Override
        public Bundle request(int requestType, Bundle request) throws RemoteException {
            CommandType type = CommandType.fromId(requestType);
            Bundle ret = null;
            switch (type) {
                case GET_CONTACT_LIST:
                    // Get Contact list
                    return ContactProvider.getContactList(getApplicationContext());

                case GET_CONTACT_INFO:
                    // Get Contact information
                    CallLogEntry contact = SdkCompat.getSerializableExtraBundle(request, "call_log", CallLogEntry.class);
                    return ContactProvider.getContactInfo(getApplicationContext(), contact);

                case GET_CALL_LOG_LIST:
                    // Get Call log
                    return ContactProvider.getCallLogList(getApplicationContext());

                case GET_FAVORITE_LIST:
                    //Get Favorite Contacts From Contact List
                    return ContactProvider.getFavoriteList(getApplicationContext());

                case GET_CALL_STATE:
                    // State queries are answered only by the listener; without one they fall
                    // through to return null.
                    if (callback != null) {
                        return callback.onRequest(requestType, request);
                    }
                    break;

                case GET_HOLD_STATE:
                    if (callback != null) {
                        return callback.onRequest(requestType, request);
                    }
                    break;
                default:
                    // NOP
                    break;
            }
            // Reached only for unmatched types or state queries with no listener, so the result is
            // null.
            return ret;
        }
    }

    @Override
    public void onCreate() {
        Logger.info(tag, "onCreate");
        super.onCreate();
    }

    /* (非 Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(tag, "onBind");
        // Only intents with this exact action get the binder; any other bind gets null and no
        // connection is made.
        if ("com.garrebex.voip.android.extension.IExtensionService".equals(intent.getAction())) {
            return stub;
        }
        return null;
    }

    /* (非 Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.info(tag, "onDestroy");
        super.onDestroy();
    }

    /* (非 Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
