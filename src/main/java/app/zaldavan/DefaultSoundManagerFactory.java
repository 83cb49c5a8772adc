/*
 * Makes CallControlFactory produce DefaultSoundManager instances from a context and VPN flag.
 */
package app.zaldavan;

import android.content.Context;

public class DefaultSoundManagerFactory extends CallControlFactory {
  @Override
  protected CallControl newCallControl(Context context, boolean isVPN) {
    return new DefaultSoundManager(context, isVPN);
  }
}
