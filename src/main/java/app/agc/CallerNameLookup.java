package app.agc;

import android.app.Activity;
import android.content.Context;

import app.call.resolver.CallServiceResolver;

import com.altaria.android.ims.call.SpitzApplication;

/**
 * Every method fetches the resolver from the application registry at call time, so none is cached;
 * an object of another type there fails the cast.
 */
public class CallerNameLookup {
    public static String formatDate(Context context, long date) {
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        return resolver.getCallStatusText(context, date);
    }

    public static String formatDuration(Context context, long duration) {
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        return resolver.getCallDetail(context, duration);
    }

    public static String formatElapsedTime(Activity activity, long duration) {
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        return resolver.getCallTitle(activity, duration);
    }
}
