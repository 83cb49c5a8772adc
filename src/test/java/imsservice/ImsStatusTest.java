/*
 * Starts the IMS service, sets the P-CSCF port through the admin screens, then follows the
 * notification the service posted to the activity it opens and checks the texts shown. The
 * notification is read right after create, before awaitCreated. Its content intent is resolved
 * through the package manager to confirm it targets ImsStatusActivity. The beagle intent is bound
 * to the service's own binder before the activity is built, and the activity is expected to show
 * states matching the service's live ones.
 */
package imsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.locator.SessionCache;
import app.screen.ImsServiceResolver;
import bus.ServiceStates;
import com.altaria.android.ims.core.admin.ImsStatusActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import ims.core.ServiceState;
import res.ResourceIds;

/**
 * The running IMS service's notification opens ImsStatusActivity, which, bound to the service,
 * shows its framework and core enabler states and the P-CSCF port set on the network screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ImsStatusTest {

    @Test
    public void showsTheServiceStateAndThePortSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        product.ProductStart.awaitInitialTask(app); // the app's start has seeded its settings: no contract yet
        Intent start = ((ImsServiceResolver) SessionCache.getEntry(1)).createStartIntent(app);
        // Only create is called, not startCommand; the notification read below is the one posted
        // by creation.
        ServiceController<IpphoneService> service = Robolectric.buildService(IpphoneService.class, start).create();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is read before the service's handler thread has finished its setup.
        Notification notice = shadowOf(notices).getNotification(1); // what the service shows as it starts
        try {
            BindersTest.awaitCreated(app);
            AdminScreensTest.typePcscfPort("15090");

            // The PendingIntent's saved intent is the intent a tap on the notification would send.
            Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
            ResolveInfo target = app.getPackageManager().resolveActivity(tap, 0);
            assertNotNull(tap.toString(), target);
            assertEquals(ImsStatusActivity.class.getName(), target.activityInfo.name);

            Intent beagle = ((ImsServiceResolver) SessionCache.getEntry(1)).createBeagleIntent(app);
            // Registered before the activity is built, so a bind made during setup receives the
            // service's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(beagle,
                    new ComponentName(app, IpphoneService.class), service.get().onBind(beagle));
            Activity status = Robolectric.buildActivity(ImsStatusActivity.class, tap).setup().get();
            // Expected texts are derived from the service's live enabler states with ServiceStates
            // and ServiceState formatting, so no state name is written into the test.
            assertEquals(ServiceStates.describeService(service.get().getEnablerState("framework")),
                    ((TextView) status.findViewById(ResourceIds.ViewIds.frameworkStateView())).getText().toString());
            assertEquals(ServiceState.stateName(service.get().getEnablerState("framework.core")),
                    ((TextView) status.findViewById(ResourceIds.ViewIds.enablerStateView())).getText().toString());
            assertEquals("15090", ((TextView) status.findViewById(ResourceIds.ViewIds.pcscfPortView())).getText().toString());
        } finally {
            service.destroy();
        }
    }
}
