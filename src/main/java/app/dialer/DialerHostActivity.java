package app.dialer;

import app.voip.settings.DialogHostFragment;

/**
 * Adds no behaviour of its own; everything comes from DialogHostFragment.
 */
public class DialerHostActivity extends DialogHostFragment {
}
