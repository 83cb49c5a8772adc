package push;

import android.content.Context;

/**
 * One push notice as listed by NotificationListFragment.
 */
public interface NotificationItem {
	/** The title for the current locale, or the default notice title. */
	String getTitle(Context context);

	/** The notice date in milliseconds, -1 when unset. */
	long getDate();
}
