package p5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.locator.SessionCache;
import app.screen.ImsServiceResolver;
import bus.ServiceStates;
import com.altaria.android.ims.core.admin.ImsStatusActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import ims.core.ServiceState;
import res.ResourceIds;

/** ImsStatusActivity, bound to the running IMS service, shows its framework and core enabler states. */
@RunWith(RobolectricTestRunner.class)
public class ImsStatusTest {

    @Test
    public void showsTheServiceState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<IpphoneService> service = BindersTest.start(app);
        try {
            Intent beagle = ((ImsServiceResolver) SessionCache.getEntry(1)).createBeagleIntent(app);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(beagle,
                    new ComponentName(app, IpphoneService.class), service.get().onBind(beagle));
            ActivityController<ImsStatusActivity> controller = Robolectric.buildActivity(ImsStatusActivity.class);
            controller.setup();
            Activity status = controller.get();
            assertEquals(ServiceStates.describeService(service.get().getEnablerState("framework")),
                    ((TextView) status.findViewById(ResourceIds.ViewIds.frameworkStateView())).getText().toString());
            assertEquals(ServiceState.stateName(service.get().getEnablerState("framework.core")),
                    ((TextView) status.findViewById(ResourceIds.ViewIds.enablerStateView())).getText().toString());
        } finally {
            service.destroy();
        }
    }
}
