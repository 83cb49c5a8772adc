/*
 * Reports whether any activity can handle a bare intent with the given action, counting only
 * matches in the default category, so callers can check before launching.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

public class IntentUtils
{
    public static boolean isIntentResolvable(final Context context, final String action)
    {
        Intent intent = new Intent(action);
        PackageManager pm = context.getPackageManager();
        List triggers = SdkCompat.queryActivities(pm, intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (triggers.size() <= 0)
        {
            return false;
        }
        return true;
    }
}
