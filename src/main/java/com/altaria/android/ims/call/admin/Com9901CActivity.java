/*
 * Reuses the whole admin list and swaps only the account row's target class through the override.
 */
package com.altaria.android.ims.call.admin;

/**
 * The product's admin root (debug menu of com050plus MainActivity): the call admin list, with the
 * account row opening the product's account screen Com9902CActivity.
 */
public class Com9901CActivity extends CallPreferenceActivity {

	@Override
	protected Class<?> getAccountActivityClass() {
		return Com9902CActivity.class;
	}
}
