/*
 * CallControl subclass that adds nothing beyond passing the context and VPN flag upward.
 */
package app.zaldavan;

import android.content.Context;

public class DefaultSoundManager extends CallControl {
  protected DefaultSoundManager(Context context, boolean isVPN) {
    super(context, isVPN);
  }
}
