/*
 * Returns the admin list layout id and the list view id from the generated R class, each looked up
 * at call time.
 */
package app.resources;

import com.garrebex.voip.android.sdk050voip.R;

/** Layout and view ids of the admin list screen (Com9915). */
public final class ListResources {

    public static final class LayoutIds {
        public static int adminList() { return R.layout.admin_list; }
    }

    public static final class ViewIds {
        public static int adminListView() { return R.id.admin_list_view; }
    }
}
