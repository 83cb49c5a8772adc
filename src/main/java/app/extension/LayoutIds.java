/*
 * Exposes the generated layout resource ID as a named constant.
 */
package app.extension;

import com.garrebex.voip.android.extension.R;

public final class LayoutIds {
    public static final int layoutId    = R.layout.extension;
}
