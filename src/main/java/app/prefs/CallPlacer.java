/*
 * Lets the given SdkCallRedirectionService place the call unchanged by delegating to its
 * placeCallUnmodified, with no checks of its own; a null argument throws NullPointerException.
 */
package app.prefs;

import com.garrebex.voip.android.com050plus.client.outgoing.SdkCallRedirectionService;

/**
 * コールプレーサークラス
 */
public final class CallPlacer {

    /**
     * 指定のSdkCallRedirectionServiceのplaceCallUnmodifiedを実行する
     *
     * @param sdkCallRedirectionService SdkCallRedirectionService
     */
    public static void placeCallUnmodified(SdkCallRedirectionService sdkCallRedirectionService) {
        sdkCallRedirectionService.placeCallUnmodified();
    }
}
