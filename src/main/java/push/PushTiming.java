/*
 * Why the opt-in screen opens; because name() travels in the extra, renaming a constant changes
 * the value that readers receive.
 */
package push;

/**
 * When the push opt-in screen (PushActivity) is shown: on first boot, or when the push setting is
 * switched. The constant name travels as the "push_timing" intent extra.
 */
public enum PushTiming {
	FIRST_BOOT,
	CHANGE_SETTING_OFF_TO_ON,
	CHANGE_SETTING_ON_TO_OFF
}
