/*
 * Returns the running device's API level from Build.VERSION.SDK_INT.
 */
package util;

import android.os.Build;

/**
 * 端末のバージョン指定の値を返す
 */
public class SdkVersion {
    public static final int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
