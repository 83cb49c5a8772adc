package com.altaria.android.ims.call;

/**
 * The fragment-hosting base that three screens name; BaseActivity already hosts fragments and
 * CommonDialogFragment dialogs.
 */
public class BaseFragmentActivity extends BaseActivity {
}
