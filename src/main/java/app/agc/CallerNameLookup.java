package app.agc;

import android.app.Activity;
import android.content.Context;

import app.call.resolver.CallServiceResolver;

import com.altaria.android.ims.call.SpitzApplication;

/**
 * Every lookup fetches the resolver from the application registry at call time, so none is cached;
 * an object of another type there fails the cast.
 */
public class CallerNameLookup {
    public static String lookupName(Context context, long callId) {
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        return resolver.getCallStatusText(context, callId);
    }

    public static String lookupAlias(Context context, long callId) {
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        return resolver.getCallDetail(context, callId);
    }

    public static String lookupNameForActivity(Activity activity, long callId) {
        CallServiceResolver resolver = (CallServiceResolver)
                SpitzApplication.getServiceObject(2);
        return resolver.getCallTitle(activity, callId);
    }
}
