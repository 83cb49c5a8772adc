/*
 * Contract for a Kotlin suspend function called from Java: it takes a string-keyed map and answers
 * through two suspending callbacks, one taking a JSONObject and one a String, with the trailing
 * Continuation resuming the caller.
 */
package app.bridge;

import kotlin.jvm.functions.Function2;

import java.util.Map;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface JsonRequestHandler {
    Object processRequest(
            Map<String, String> map,
            Function2<? super JSONObject, ? super Continuation<? super Unit>, ? extends Object> function2,
            Function2<? super String, ? super Continuation<? super Unit>, ? extends Object> function22,
            Continuation<? super Unit> continuation);
}
