/*
 * Four encryption options with no fields, so only their names and declaration order tell them
 * apart.
 */
package zip;

public enum EncryptionMethod {
	NONE,
	ZIP_STANDARD,
	ZIP_STANDARD_VARIANT_STRONG,
	AES
}
