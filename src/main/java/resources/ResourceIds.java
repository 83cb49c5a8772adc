/*
 * Returns the int ids the IMS admin screens need, one static getter per id, sorted into nested
 * classes by resource kind. The default icon and the two notice strings are read on each call from
 * the statically imported scheduler and clock. Every other getter returns a fixed id from R, so
 * only those three can change at run time.
 */
package resources;

import static app.notification.ServiceLocator.clock;
import static app.notification.ServiceLocator.scheduler;

import com.garrebex.voip.android.sdk050voip.R;

/**
 * Ids of the IMS admin index and network/stack screens and of the service's default notice.
 * Notice icon and texts are read from the accessors that ServiceLocator.install stored; the rest
 * are the app's own resources.
 */
public final class ResourceIds {

    public static final class DrawableIds {
        /**
         * Reads getDisconnectedIcon on every call, so the icon follows whatever scheduler holds at
         * that moment.
         */
        public static int defaultIcon() { return scheduler.getDisconnectedIcon(); }
    }

    public static final class LayoutIds {
        public static int listLayout() { return R.layout.ims_preference_list; }
    }

    public static final class MenuIds {
        public static int prefMenu() { return R.menu.ims_preference; }
    }

    public static final class PrefScreenResources {
        public static int networkScreen() { return R.xml.ims_network_preferences; }
        public static int stackScreen() { return R.xml.ims_stack_preferences; }
    }

    public static final class StringIds {
        public static int authTitle() { return R.string.ims_pref_auth_title; }
        public static int coreTitle() { return R.string.ims_pref_core_title; }
        /**
         * defaultText and defaultTicker read clock's getTextStarting and getTickStarting on every
         * call. The other string ids in this class are fixed.
         */
        public static int defaultText() { return clock.getTextStarting(); }
        public static int defaultTicker() { return clock.getTickStarting(); }
        public static int disabledSummary() { return R.string.ims_pref_disabled_summary; }
        public static int enabledSummary() { return R.string.ims_pref_enabled_summary; }
        public static int hgwTitle() { return R.string.ims_pref_hgw_title; }
        public static int networkTitle() { return R.string.ims_pref_network_title; }
        public static int stackTitle() { return R.string.ims_pref_stack_title; }
        public static int tlsTitle() { return R.string.ims_pref_tls_title; }
        public static int userTitle() { return R.string.ims_pref_user_title; }
    }

    public static final class ViewIds {
        public static int listContainer() { return R.id.ims_list_container; }
        public static int menuShutdown() { return R.id.ims_menu_shutdown; }
        public static int menuStart() { return R.id.ims_menu_start; }
        public static int menuStop() { return R.id.ims_menu_stop; }
    }
}
