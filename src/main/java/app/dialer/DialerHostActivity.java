package app.dialer;

import app.voip.settings.BaseMenuFragment;

/**
 * The settings tab's page. Adds no behaviour of its own; like the other tabs' fragments it is a
 * BaseMenuFragment, so the main screen's menu key finds a MenuProvider on this tab too.
 */
public class DialerHostActivity extends BaseMenuFragment {
}
