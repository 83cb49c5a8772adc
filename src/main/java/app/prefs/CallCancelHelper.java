/*
 * Passes a cancel request straight to the given SdkCallRedirectionService by calling its
 * cancelCall, with no checks of its own; a null argument throws NullPointerException.
 */
package app.prefs;

import com.garrebex.voip.android.com050plus.client.outgoing.SdkCallRedirectionService;

/**
 * コール キャンセル ヘルパークラス
 */
public final class CallCancelHelper {

    /**
     * 指定のSdkCallRedirectionServiceのcancelCallを実行する
     *
     * @param sdkCallRedirectionService SdkCallRedirectionService
     */
    public static void cancelCall(SdkCallRedirectionService sdkCallRedirectionService) {
        sdkCallRedirectionService.cancelCall();
    }
}
