/*
 * Reads, writes and logs settings items kept through ImsSettingsUtils, each addressed by a
 * category string and an integer key, and adds AES helpers and a UTF-8 truncation helper. Every
 * setter fetches the item, compares the new value with the stored one and calls updateItem only on
 * a change; the Default variants pass DEFAULT_KEY, inherited from DefaultKeys, as the category.
 * Getters differ in how they treat a missing item: the plain ones dereference it directly, the
 * OrDefault ones fall back to a caller value, and the string getter returns null. The privacy
 * policy helpers combine these primitives with the application object and SettingUtils.
 */
package app.agc;

import android.content.Context;

import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ImsTypeHolder.StringIds;
import com.altaria.android.ims.settings.ImsSettingsItem;
import com.altaria.android.ims.settings.ImsSettingsUtils;

import app.sdp.CallConfig;
import app.voip.settings.DefaultKeys;
import app.voip.settings.VoipConfig;
import bus.FrameworkConfig;
import ims.core.CoreConfig;
import codec.ByteCodec;
import util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SettingsUtil implements DefaultKeys {

	public static boolean setDefaultBooleanSetting(Context ctx, int key,
			boolean val) {
		return setBooleanSetting(ctx, DEFAULT_KEY, key, val);
	}

	public static boolean setDefaultIntSetting(Context ctx, int key,
			int val) {
		return setIntSetting(ctx, DEFAULT_KEY, key, val);
	}

	public static boolean setDefaultStringSetting(Context ctx, int key,
			String val) {
		return setStringSetting(ctx, DEFAULT_KEY, key, val);
	}
	
	public static boolean setDefaultLongSetting(Context ctx, int key,
			long val) {
		return setLongSetting(ctx, DEFAULT_KEY, key, val);
	}

	/**
	 * Returns false both when no item exists for the category and key and when the stored value
	 * already equals val, so false does not tell the two apart. These setters never create an
	 * item; it must already exist.
	 */
	public static boolean setBooleanSetting(Context ctx, String category,
			int key, boolean val) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		if (item == null) {
			return false;
		}
		
		if (val != item.getBoolValue()) {
			item.setBoolValue(val);
			ImsSettingsUtils.updateItem(ctx, item);
			return true;
		}
		
		return false;
	}

	public static boolean setIntSetting(Context ctx, String category,
			int key, int val) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		if (item == null) {
			return false;
		}
		
		if (val != item.getIntValue()) {
			item.setIntValue(val);
			ImsSettingsUtils.updateItem(ctx, item);
			return true;
		}
		
		return false;
	}

	public static boolean setStringSetting(Context ctx, String category,
			int key, String val) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		if (item == null) {
			return false;
		}
		
		// val is dereferenced first, so a null val throws NullPointerException, while a stored
		// null with a non-null val counts as a change and is written.
		if (val.equals(item.getStringValue()) == false) {
			item.setStringValue(val);
			ImsSettingsUtils.updateItem(ctx, item);
			return true;
		}
		
		return false;
	}
	
	public static boolean setLongSetting(Context ctx, String category,
			int key, long val) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		if (item == null) {
			return false;
		}
		
		if (val != item.getLongValue()) {
			item.setLongValue(val);
			ImsSettingsUtils.updateItem(ctx, item);
			return true;
		}
		
		return false;
	}

	public static void updatePrivacyPolicyVersion(final Context context,
			final String date) {
		// The application context must be a BaseComApplication, or this cast throws
		// ClassCastException.
		BaseComApplication app = (BaseComApplication) context
				.getApplicationContext();
		final int version = app.getPrivacyPolicyVersionForDate(date);
		Logger.info("ComUtil", "updatePrivacyPolicyAgreementVersion: " + version
				+ " Date: " + date);
		// Only versions of 0 or more are stored; a result of -1 or below leaves the setting as it
		// was. Even then setDefaultIntSetting writes only when the value differs.
		if (version > -1) {
			setDefaultIntSetting(context,
					VoipConfig.S_PRIVACY_POLICY_AGREEMENT_VERSION, version);
		}
	}

	// UTF-8でmaxBytesバイト以内に収まるよう文字単位で切り詰める
	public static String truncateToUtf8Bytes(String str, int maxBytes) {
		// Null and empty input is returned as it is, before any encoding.
		if (str == null || str.length() == 0) {
			return str;
		}

		try {
			byte[] utf8 = str.getBytes("UTF-8");
			// Input that already fits is returned unchanged without scanning.
			if (utf8.length <= maxBytes) {
				return str;
			}

			int length = str.length();
			// Grows a prefix one char at a time, stops at the first prefix that no longer fits and
			// returns the one before it. Example: "aあい" with maxBytes 5 encodes to 1, 4 and then 7
			// bytes, so i is 2 and "aあ" is returned. Each step re-encodes the whole prefix, so the
			// work grows with the square of the length.
			for (int i = 0; i < length; i++) {
				byte[] tmp = str.substring(0, i + 1).getBytes("UTF-8");
				if (tmp.length > maxBytes) {
					// Reached when even the first char is too big, which includes every maxBytes
					// of 0 or below.
					if (i == 0) {
						return "";

					} else {
						return str.substring(0, i);
					}
				}
			}

			return str;

		} catch (UnsupportedEncodingException e) {
			Logger.error("ComUtil", "UnsupportedEncodingException occurred. return=["
					+ str + "]", e);

			return str;
		}
	}

	// AES暗号解除（IVはゼロ固定）
	public static String decryptAes(String key, String algorithm, byte[] data) {
		// The key text is turned into bytes with the platform default charset and must come to 16,
		// 24 or 32 bytes for AES. Every failure along the way, whether an unknown transformation,
		// a rejected key or IV, or a wrong block size or padding, is logged and turned into null,
		// so callers see null for any error.
		Logger.info("ComUtil", "decode.");

		SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(algorithm);

		} catch (NoSuchAlgorithmException e) {
			Logger.warn("ComUtil", "Failed to create Cipher instance. ", e);
			return null;

		} catch (NoSuchPaddingException e) {
			Logger.warn("ComUtil", "Failed to create Cipher instance. ", e);
			return null;
		}

		// The algorithm string must name a transformation that takes a 16-byte IV; a mode that
		// refuses one fails in init and yields null.
		final byte[] iv = new byte[16];
		Arrays.fill(iv, (byte) 0x00);
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);

		} catch (InvalidKeyException e) {
			Logger.warn("ComUtil", "Failed to init Cipher(invalid key). ", e);
			return null;

		} catch (InvalidAlgorithmParameterException e) {
			Logger.warn("ComUtil", "Failed to init Cipher(invalid algorithm parameter). ", e);
			return null;
		}

		byte[] decrypted = null;
		try {
			decrypted = cipher.doFinal(data);

		} catch (IllegalBlockSizeException e) {
			Logger.warn("ComUtil", "Failed to doFinal(). ", e);
			return null;

		} catch (BadPaddingException e) {
			Logger.warn("ComUtil", "Failed to doFinal(). ", e);
			return null;
		}

		// The plaintext bytes are turned into text with the platform default charset.
		return decrypted != null ? new String(decrypted) : null;
	}

	/**
	 * The key and IV strings are turned into their raw bytes with getBytes, not decoded, so the
	 * key text itself must be 16, 24 or 32 bytes long and the IV text 16 bytes. Unlike
	 * encryptBytes, a null IV string here throws NullPointerException.
	 */
	public static String encryptString(String base64key,
			String base64ivParamSpec, String algorithm, String val) {
		return encryptToString(base64key.getBytes(),
				base64ivParamSpec.getBytes(), algorithm, val.getBytes());
	}

	// AES暗号化し、結果をエンコードした文字列で返す
	public static String encryptToString(byte[] base64key,
			byte[] base64ivParamSpec, String algorithm, byte[] input) {
		byte[] encrypted = encryptBytes(base64key, base64ivParamSpec, algorithm, input);
		if (encrypted == null) {
			return null;
		}
		// The ciphertext is encoded with ByteCodec and the result turned into a String with the
		// platform default charset.
		String val = new String(ByteCodec.encode(encrypted));

		Logger.debug("ComUtil", "encrypted=[" + val + "]");

		return val;
	}

	public static byte[] encryptBytes(byte[] base64key,
			byte[] base64ivParamSpec, String algorithm, byte[] input) {
		// Uses the same failure handling as decryptAes: each checked exception is logged and null
		// is returned.
		Logger.info("ComUtil", "encode.");
		byte[] encrypted = null;

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(algorithm);

		} catch (NoSuchAlgorithmException e) {
			Logger.warn("ComUtil", "Failed to create Cipher instance. ", e);
			return null;

		} catch (NoSuchPaddingException e) {
			Logger.warn("ComUtil", "Failed to create Cipher instance. ", e);
			return null;
		}

		SecretKeySpec skeySpec = new SecretKeySpec(base64key, "AES");
		byte[] iv = base64ivParamSpec;
		// A null IV falls back to 16 zero bytes, the IV decryptAes always uses, so data encrypted
		// here with a null IV can be decrypted there with the same key and algorithm.
		if (iv == null) {
			iv = new byte[16];
			Arrays.fill(iv, (byte) 0x00);
		}
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

		} catch (InvalidKeyException e) {
			Logger.warn("ComUtil", "Failed to init Cipher(invalid key). ", e);
			return null;

		} catch (InvalidAlgorithmParameterException e) {
			Logger.warn("ComUtil", "Failed to init Cipher(invalid algorithm parameter). ", e);
			return null;
		}

		try {
			encrypted = cipher.doFinal(input);

		} catch (IllegalBlockSizeException e) {
			Logger.warn("ComUtil", "Failed to doFinal(). ", e);
			return null;

		} catch (BadPaddingException e) {
			Logger.warn("ComUtil", "Failed to doFinal(). ", e);
			return null;
		}

		return encrypted;
	}
	
	/**
	 * Unlike the OrDefault variant, a missing item leaves item null and the call throws
	 * NullPointerException.
	 */
	public static boolean getBooleanSetting(Context ctx, String category,
			int key) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		return item.getBoolValue();
	}

	/**
	 * Catches any Exception, both the NullPointerException from a missing item and any failure
	 * inside getItem, and returns defValue in either case.
	 */
	public static boolean getBooleanSettingOrDefault(Context context, String category, int key,
			boolean defValue) {
		boolean value;
		try {
			ImsSettingsItem item = ImsSettingsUtils.getItem(context, category, key);
			value = item.getBoolValue();
			
		} catch (Exception e) {
			value = defValue;
		}
		return value;
	}
	
	public static boolean getDefaultBooleanSetting(Context ctx, int key) {
		return getBooleanSetting(ctx, DEFAULT_KEY, key);
	}
	
	public static boolean getDefaultBooleanSettingOrDefault(Context ctx, int key, boolean defValue) {
		return getBooleanSettingOrDefault(ctx, DEFAULT_KEY, key, defValue);
	}
		
	public static int getIntSetting(Context ctx, String category, int key) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		return item.getIntValue();
	}
	
	/**
	 * Only a null item yields defValue; exceptions thrown by getItem propagate, unlike
	 * getBooleanSettingOrDefault.
	 */
	public static int getIntSettingOrDefault(Context ctx, String category, int key, int defValue) {
		int value;
		
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		if(item == null) {
			value = defValue;
			
		} else {
			value = item.getIntValue();
		}
		return value;
	}
	
	public static int getDefaultIntSetting(Context ctx, int key) {
		return getIntSetting(ctx, DEFAULT_KEY, key);
	}
	
	public static int getDefaultIntSettingOrDefault(Context ctx, int key, int defValue) {
		return getIntSettingOrDefault(ctx, DEFAULT_KEY, key, defValue);
	}

	/**
	 * Each known category goes to its own module's key-naming helper; any other category returns
	 * null, which logSettingItem then prints as "null".
	 */
	public static String getSettingName(String category, int key) {
		String keyname = null;
		if ("framework".equals(category)) {
			keyname = FrameworkConfig.specKeyName(key);
		} else if ("framework.core".equals(category)) {
			keyname = CoreConfig.keyName2(key);
		} else if ("spitz.call".equals(category)) {
			keyname = CallConfig.describeKey(key);
		} else if (DEFAULT_KEY.equals(category)) {
			keyname = VoipConfig.getConfigKey(key);
		}
		return keyname;
	}

	public static long getLongSetting(Context ctx, String category, int key) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		return item.getLongValue();
	}

	public static long getDefaultLongSetting(Context ctx, int key) {
		return getLongSetting(ctx, DEFAULT_KEY, key);
	}

	public static int getPrivacyPolicyAgreedVersion(Context aContext) {
		// The value read through SettingUtils is only the fallback: when the default-category item
		// exists, its int value wins.
		int version = SettingUtils.readIntFrom(aContext,
				StringIds.privacyPolicyVersionKey());
		version = getDefaultIntSettingOrDefault(aContext,
				VoipConfig.S_PRIVACY_POLICY_AGREEMENT_VERSION, version);
		return version;
	}

	public static String getFrameworkStringSetting(Context ctx) {
		// Returns null when this item is missing, through getStringSetting.
		String value = getStringSetting(ctx, "framework",
				196615);
		return value;
	}

	public static String getBeagleStringSetting(Context ctx) {
		String value = getStringSetting(ctx, "beagle",
				1245186);
		return value;
	}

	public static String getStringSetting(Context ctx, String category,
			int key) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		String value = null;
		if (item != null) {
			value = item.getStringValue();
		}
		return value;
	}

	public static String getDefaultStringSetting(Context ctx, int key) {
		return getStringSetting(ctx, DEFAULT_KEY, key);
	}
	
	public static String getStringSettingForDefaultKey(Context ctx) {
		// Returns the S_TELNO value from the default category, or null when that item is missing.
		return getDefaultStringSetting(ctx, VoipConfig.S_TELNO);
	}
	
	/**
	 * Logs only items whose data type code is 1, printed as an int, or 3, printed as a boolean;
	 * other types and missing items log nothing.
	 */
	public static void logSettingItem(Context ctx, String category, int key) {
		ImsSettingsItem item = ImsSettingsUtils.getItem(ctx, category, key);
		if (item != null) {
			String keyname = getSettingName(category, key);
			switch (item.getDataType()) {
			case 1:
				Logger.info("ComUtil", "settingsItem key=[" + keyname + "], value=["
						+ item.getIntValue() + "]");
				break;
			case 3:
				Logger.info("ComUtil", "settingsItem key=[" + keyname + "], value=["
						+ item.getBoolValue() + "]");
				break;
			default:
				break;
			}
		}
	}

}
