/*
 * Enumerates five carrier values: NONE, OTHER and three named carriers.
 */
package app.carrier;

public enum CarrierType {
	NONE,
	NTT_DOCOMO,
	AU,
	SOFTBANK,
	OTHER,
}
