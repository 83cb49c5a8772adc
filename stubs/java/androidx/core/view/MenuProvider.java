/*
 * Stand-in for androidx.core.view.MenuProvider (androidx.core 1.7+). The build links
 * androidx.core 1.5.0, whose resources still link against API 29 framework-res; later cores
 * need android:lStar. Same members as the library interface; the app only calls them directly.
 */
package androidx.core.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;

public interface MenuProvider {

    default void onPrepareMenu(@NonNull Menu menu) {
    }

    void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater);

    boolean onMenuItemSelected(@NonNull MenuItem menuItem);

    default void onMenuClosed(@NonNull Menu menu) {
    }
}
