package app.callback;

import java.util.concurrent.Executor;

/**
 * Callbacks accept T or any supertype of it, so one callback can serve several event classes.
 */
public interface DataListener {

    <T> void subscribe(Class<T> clazz, EventCallback<? super T> callback);

    <T> void subscribeOn(Class<T> clazz, Executor executor, EventCallback<? super T> callback);
}
