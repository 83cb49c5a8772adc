/*
 * Caches the last loaded result so that a restarted loader hands it back at once, and reloads only
 * when content changed or nothing is cached. Subclasses supply loadInBackground.
 */
package app.agc;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class ResultLoader<D> extends AsyncTaskLoader<D> {
    D result;

    public ResultLoader(Context context) {
        super(context);
    }

    @Override // androidx.loader.content.Loader
    public void deliverResult(D newResult) {
        // Results that arrive after a reset are dropped and not cached.
        if (isReset()) {
            return;
        }
        this.result = newResult;
        // While stopped, the result is only cached; onStartLoading delivers it on the next start.
        if (isStarted()) {
            super.deliverResult(newResult);
        }
    }

    @Override // androidx.loader.content.Loader
    protected void onReset() {
        // The pending load is cancelled before the cache is cleared.
        onStopLoading();
        this.result = null;
    }

    @Override // androidx.loader.content.Loader
    protected void onStartLoading() {
        D d = this.result;
        if (d != null) {
            deliverResult(d);
        }
        if (takeContentChanged() || this.result == null) {
            forceLoad();
        }
    }

    @Override // androidx.loader.content.Loader
    protected void onStopLoading() {
        cancelLoad();
    }
}
