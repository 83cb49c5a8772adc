package app.call.resolver;

import android.content.Context;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import bus.SpecTable;

public class SettingsHelper {

    /**
     * Decrypts the string resource picked by ImsTypeHolder and converts the result with
     * SpecTable.parseSpec.
     */
    public static int getSettingValue(final Context context) {
        return SpecTable.parseSpec(ImsSettingsUtils.decryptValue(context.getString(ImsTypeHolder.StringIds.settingKeyResId())));
    }

}
