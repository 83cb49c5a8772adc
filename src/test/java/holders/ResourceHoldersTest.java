/*
 * Checks that the resource-id accessors of a fixed set of holder classes return ids whose resource
 * type matches their group, once the providers are installed. Each holder's nested classes are
 * looked up in KIND by simple name and passed to checkGroup. checkGroup reflectively calls every
 * static no-argument int method and compares the type name the Resources report for the id. A few
 * groups outside the holders are checked with their kind given directly, and a shared counter lets
 * the test require that many accessors were exercised.
 */
package holders;

import android.app.Application;
import android.content.res.Resources;

import app.carrier.CarrierProvider;
import app.carrier.ResourceIds;
import app.notification.AppIds;
import app.notification.ServiceLocator;
import app.notification.StringIds;
import app.screen.AppResources;
import app.screen.VoipResourceProvider;

import com.altaria.android.ims.call.NetworkInfo2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every id that the resource holders hand out, after the providers are installed the way the
 * application's resetStates installs them, names a resource of the kind its group stands for; the
 * raw ids written in the code name the resources public.xml pins them to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceHoldersTest {

    /**
     * Maps a nested group's simple name to the type name getResourceTypeName must report for its
     * ids; several names share one kind, and a name absent here yields null, which checkGroup
     * rejects.
     */
    private static final Map<String, String> KIND = new HashMap<>();
    static {
        for (String g : "StringIds ImsStringIds strings keys Strings string ServiceKey ConfigKeys".split(" ")) KIND.put(g, "string");
        for (String g : "CallControlIds viewIds ViewIds Ids id".split(" ")) KIND.put(g, "id");
        for (String g : "CallLayouts LayoutIds layouts Layout layout".split(" ")) KIND.put(g, "layout");
        for (String g : "CallDrawables drawable Icon Icons DrawableIds".split(" ")) KIND.put(g, "drawable");
        for (String g : "PrefResources PrefScreenResources Xmls xml".split(" ")) KIND.put(g, "xml");
        for (String g : "LAYOUTS StringArrays ArrayIds".split(" ")) KIND.put(g, "array");
        for (String g : "cType prefs".split(" ")) KIND.put(g, "dimen");
        for (String g : "ThemeResources ThemeProvider".split(" ")) KIND.put(g, "style");
        KIND.put("SoundFiles", "raw");
        KIND.put("MenuIds", "menu");
        KIND.put("ColorIds", "color");
    }

    private Resources res;
    /**
     * Counts every accessor invoked across all groups, including those returning -1, so the floor
     * check below sees how many were reached.
     */
    private int checked;

    @Test
    public void holderIdsResolveToResourcesOfTheirKind() throws Exception {
        // The calls of BaseComApplication.resetStates and ComApplication.resetStates.
        ServiceLocator.install(new CarrierProvider());
        ServiceLocator.install(new VoipResourceProvider());
        NetworkInfo2.setAppResources(new AppResources());
        res = RuntimeEnvironment.getApplication().getResources();

        String[] holders = {"com.altaria.android.ims.call.ImsTypeHolder", "app.notification.ServiceLocator",
                "com.altaria.android.ims.call.NetworkInfo2", "resources.DefaultValues", "com.altaria.android.ims.call.CallResources",
                "com.altaria.android.ims.call.SdkResources", "com.altaria.android.ims.call.ResIds", "notification.ResourceIds",
                "res.ResourceIds", "resources.ResourceIds", "app.resources.ListResources", "resources.SharedResources",
                "app.notification.ResourceIds"};
        for (String h : holders) {
            for (Class<?> group : Class.forName(h).getDeclaredClasses()) {
                // Groups are matched by simple name alone, so a name that appears in several
                // holders must stand for one kind everywhere.
                checkGroup(group, group.getSimpleName().equals("strings") && h.startsWith("app.notification")
                        ? "string" : KIND.get(group.getSimpleName()));
            }
        }
        checkGroup(com.altaria.android.ims.call.res.ResourceIds.class, "string");
        checkGroup(com.altaria.android.ims.call.res.StringIds.class, "string");
        checkGroup(com.altaria.android.ims.call.view.ViewIds.class, "id");
        checkGroup(com.altaria.android.ims.call.resources.ListOptions.class, "dimen");
        // Without a floor, holders whose classes had no matching methods would pass vacuously;
        // more than 1400 accessors must have been called.
        assertTrue(checked > 1400);

        // Raw ids in the code: the SDK's default strings, the preference row layout, the app icon.
        for (Field f : StringIds.class.getFields()) {
            // The field name is the failure message, so a mismatching raw id names its own
            // constant.
            assertEquals(f.getName(), "string", res.getResourceTypeName(f.getInt(null)));
        }
        assertEquals("preference_row", res.getResourceEntryName(ResourceIds.resourceId));
        assertEquals("mipmap", res.getResourceTypeName(AppIds.APP_ICON));
    }

    private void checkGroup(Class<?> group, String kind) throws Exception {
        assertTrue(group.getName(), kind != null);
        for (Method m : group.getDeclaredMethods()) {
            // Only static, parameterless methods returning primitive int count as ids; instance
            // methods, methods with arguments and Integer-returning ones are skipped and not
            // counted.
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getReturnType() != int.class) continue;
            // Accessors may be private, so access is forced before invoking them with a null
            // receiver.
            m.setAccessible(true);
            int id = (Integer) m.invoke(null);
            checked++;
            if (id == -1) continue; // the provider's "no resource" slot
            // The message joins the group's binary name and the method, for example
            // res.ResourceIds$ViewIds.frameworkStateView, so a failure points at the accessor.
            assertEquals(group.getName() + "." + m.getName(), kind, res.getResourceTypeName(id));
        }
    }
}
