/*
 * Exposes one generated string resource ID as a named constant.
 */
package app.extension;

import com.garrebex.voip.android.extension.R;

public final class StringIds {
    public static final int stringId    = R.string.stringData;
}
