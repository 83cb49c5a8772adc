/*
 * Exposes the two button view IDs from the generated resource class as constants.
 */
package app.extension;

import com.garrebex.voip.android.extension.R;

public final class ButtonIds {
    public static final int primaryId   = R.id.button_primary;
    public static final int secondaryId = R.id.button_secondary;
}
