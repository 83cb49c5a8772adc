/*
 * Reuses IncomingCallTest's ring and teardown to get a ringing call, then answers it the way a tap
 * on the notification would. It takes the activity action's saved intent, registers the
 * CallService binder for CallActivity's bind intent and starts CallActivity with that intent. The
 * helper instance is not run by JUnit, so its teardown is called in the finally block here.
 */
package callflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.call.dialog.ImsActions;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.client.CallService;

/**
 * An INVITE from sipp's caller (stubs/sip/caller_answer.xml) rings as in IncomingCallTest; the
 * notification's answer action opens CallActivity with the accept extra, which answers 200 OK with
 * SDP; after sipp's ACK the call is active, and sipp's BYE is answered 200.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingAnswerTest {

    @Test
    public void answerGoesActiveAndFarEndHangsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IncomingCallTest call = new IncomingCallTest();
        ActivityController<CallActivity> activity = null;
        try {
            Notification incoming = call.ring("stubs/sip/caller_answer.xml");
            Intent answer = null;
            // The action whose PendingIntent starts an activity is the answer; if several do, the
            // last one wins, and the broadcast (decline) action is skipped.
            for (Notification.Action action : incoming.actions) {
                if (shadowOf(action.actionIntent).isActivityIntent()) {
                    answer = shadowOf(action.actionIntent).getSavedIntent();
                }
            }
            // The bind intent must match the one CallActivity binds, so the shadow hands it the
            // CallService that ring() created for the INVITE.
            Intent bind = new Intent(ImsActions.BIND_ACTION).setClass(app, CallService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    call.calls.get().onBind(bind));
            // setup() runs create, start and resume, so CallActivity reads the accept extra and
            // answers straight away.
            activity = Robolectric.buildActivity(CallActivity.class, answer).setup();
            assertTrue("active", OutgoingCallTest.await("Online - Active"));
            // An exit code of 0 means sipp's scenario ran to its end.
            assertEquals("sipp's BYE answered 200", 0, call.callerExit());
        } finally {
            if (activity != null) {
                // The activity goes through its lifecycle before the helper destroys the services.
                activity.pause().stop().destroy();
            }
            call.tearDown();
        }
    }
}
