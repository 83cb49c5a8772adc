/*
 * Builds the ACTION_GET_CONTENT intent for choosing an image. CATEGORY_OPENABLE limits results to
 * uris that ContentResolver can open as a stream, as AccessMode.openFileDescriptor does.
 */
package settings;

import android.content.Intent;

/**
 * Intents of the skin settings screen.
 */
public class MessageHandler {

    /**
     * Picks one image from the gallery; the result's data is the picked image's uri.
     */
    public static Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }
}
