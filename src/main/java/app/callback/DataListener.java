/*
 * Declares two generic methods that register an EventHandler for a class, one of which also takes
 * an Executor.
 */
package app.callback;

import com.google.firebase.events.EventHandler;

import java.util.concurrent.Executor;

public interface DataListener {

    <T> void subscribe(Class<T> clazz, EventHandler<? super T> callback);

    <T> void subscribeOn(Class<T> clazz, Executor executor, EventHandler<? super T> callback);
}
