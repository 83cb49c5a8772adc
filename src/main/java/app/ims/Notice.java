/*
 * An immutable holder filled in by the constructor. getChannelId returns the icon id and getTicker
 * returns the title, so each pair always agrees.
 */
package app.ims;

import android.content.Intent;

/**
 * One state notice of the IMS service: the icon (which also tells the notice's kind, its
 * "channel"), the ticker/title, the text, and the intent the notification opens (null: the
 * service's default).
 */
public class Notice {
    private final int iconId;
    private final CharSequence title;
    private final CharSequence text;
    private final Intent intent;

    public Notice(int iconId, CharSequence title, CharSequence text, Intent intent) {
        this.iconId = iconId;
        this.title = title;
        this.text = text;
        this.intent = intent;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * The channel id is the icon resource id itself, so two notices with the same icon report the
     * same channel.
     */
    public int getChannelId() {
        return iconId;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getTicker() {
        return title;
    }

    public CharSequence getText() {
        return text;
    }

    public Intent getIntent() {
        return intent;
    }
}
