package bus;

import java.net.InetAddress;
import java.util.BitSet;
import java.util.HashMap;

import app.util2.LoggingConfig;
import log.Logger;
import sip.uri.SipUri2;

/**
 * ConfigBase is a base class that stores persistence type of data.<br>
 * At store/load phase, derived class intercepts the operations by overriding <tt>onValueSet</tt> 
 * and <tt>onValueChanging</tt> method.<br>
 * <br>
 * ConfigBase instance manages its values with primitive and/or java <tt>Object</tt> manners.<br>
 * It provides basic values to be accessible with type safetyness 
 * like <tt>String</tt>,<tt>Integer</tt>,<tt>SipUri2</tt>,<tt>InetAddress</tt>.
 *
 */
public abstract class ConfigBase {

	/**
	 * caching flag implementation
	 */
	private BitSet loadedKeys;
	
	/**
	 * value repository
	 */
	private HashMap<Integer, Object> values;
	
	/**
	 * store handler
	 */
	private FrameworkApi store;
	
	/**
	 * indentifier for the configuration
	 */
	private String configId;
	
	/**
	 * Never assigned in this class; a subclass must set it before clearCache or any set or put,
	 * since those use it without a null check.
	 */
	protected Logger logger;
	
	/**
	 * Constructor
	 */
	public ConfigBase() {
		// Flags are indexed by the full key value; for example, key 0x030005 sets bit 196613, so
		// keys must be non-negative.
		loadedKeys = new BitSet();
		values = new HashMap<Integer, Object>();
	}
	
	/**
	 * Constructor
	 * @param id Identifier for the config
	 * @param store handler to be a real storage of config values
	 */
	public ConfigBase(String id, FrameworkApi store) {
		this();
		configId = id;
		this.store = store;
	}
	
	/**
	 * To String representation of the key<br>
	 * Just for tracing and logging
	 * @param key
	 * @return String
	 */
	public abstract String keyName(int key);

	/**
	 * To notify value change is done
	 * @param key
	 * @param value
	 */
	public abstract void onValueSet(int key, Object value);
	
	/**
	 * To notify value will be changed
	 * 
	 * @param key 
	 * @param value 
	 */
	public abstract void onValueChanging(int key, Object value);
	
	/**
	 * Clear cache
	 */
	public void clearCache() {
		// Only the loaded flags are cleared; stored values stay, so a later store miss still
		// returns the value held before the clear.
		loadedKeys.clear();
			
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("ConfigBase:cache cleared,id=[").append(configId).append("]");
			logger.debug(sb.toString());
		}
	}
	
	/**
	 * Bits 16 to 23 of a key encode its type: 0x01 int, 0x02 boolean, 0x03 String, 0x04
	 * InetAddress, 0x05 Uri, 0x06 Object and 0x07 long, with the 0x1N forms also accepted. For
	 * example, 0x030005 and 0x130005 are both String keys.
	 */
	public InetAddress getInetAddress(int key) {
		if ((key & 0xff0000) == 0x040000 || (key & 0xff0000) == 0x140000) {
			return (InetAddress)getValue(key);
		}
		throw new IllegalArgumentException("illegal key (InetAddress type)");
		
	}

	public boolean getBoolean(int key) {
		if ((key & 0xff0000) == 0x020000 || (key & 0xff0000) == 0x120000) {
			// A key with no value throws NullPointerException when unboxed; getInt and getLong
			// behave the same way.
			return ((Boolean)getValue(key)).booleanValue();
		}
		throw new IllegalArgumentException("illegal key (boolean type)");
	}

	/**
	 * @param key
	 * @return Object
	 */
	protected Object getValue(int key) {
		// With the cache off, only the in-memory map is read, and store and the loaded flags are
		// ignored.
		if (isCacheEnabled()) {
			// 마스터 시스템 설정값
			if (configId == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("ConfigBase:getInfo,id=[info],key=[" + keyName(key) + "]");
					}
					return values.get(key);
			// non-master 프레임워크 시스템 설정값
			} else {
				if (loadedKeys.get(key)) {
					if (logger.isDebugEnabled()) {
						StringBuffer sb = new StringBuffer();
						sb.append("ConfigBase:getConfig,id=[").append(configId).append("]");
						sb.append(",key=[").append(keyName(key)).append("],cached=[true]");
						logger.debug(sb.toString());
					}
					return values.get(key);
				} else {
					// The key is marked loaded before the store call, so store is asked at most
					// once per key until clearCache, even if the call returns null or throws.
					loadedKeys.set(key);
					Object value = store.getValue(configId, key);
					if (value == null) {
						if (logger.isDebugEnabled()) {
							StringBuffer sb = new StringBuffer();
							sb.append("ConfigBase:getConfig,id=[").append(configId).append("]");
							sb.append(",key=[").append(keyName(key)).append("],cached=[false]");
							sb.append(",no_value");
							logger.debug(sb.toString());
						}
						// 가장 최근값을 반환
						return values.get(key);
					} else {
						if (logger.isDebugEnabled()) {
							StringBuffer sb = new StringBuffer();
							sb.append("ConfigBase:getConfig,id=[").append(configId).append("]");
							sb.append(",key=[").append(keyName(key)).append("],cached=[false]");
							logger.debug(sb.toString());
						}
						
						// A store value overwrites whatever was put in memory for this key.
						values.put(key, value);
						return value;
					}
				}
			}
		} else {
			return values.get(key);
		}
	}

	public int getInt(int key) {
		if ((key & 0xff0000) == 0x010000 || (key & 0xff0000) == 0x110000) {
			return ((Integer)getValue(key)).intValue();
		}
		throw new IllegalArgumentException("illegal key (int type)");
	}

	public long getLong(int key) {
		if ((key & 0xff0000) == 0x070000 || (key & 0xff0000) == 0x170000) {
			return ((Long)getValue(key)).longValue();
		}
		throw new IllegalArgumentException("illegal key (long type)");
	}

	public Object getObject(int key) {
		if ((key & 0xff0000) == 0x060000 || (key & 0xff0000) == 0x160000) {
			return getValue(key);
		}
		throw new IllegalArgumentException("illegal key (Object type)");
	}

	public String getString(int key) {
		if ((key & 0xff0000) == 0x030000 || (key & 0xff0000) == 0x130000) {
			// The Object, String, Uri and InetAddress getters return null for a key with no value.
			return (String)getValue(key);
		}
		throw new IllegalArgumentException("illegal key (String type)");
	}

	public SipUri2 getUri(int key) {
		if ((key & 0xff0000) == 0x050000 || (key & 0xff0000) == 0x150000) {
			return (SipUri2)getValue(key);
		}
		throw new IllegalArgumentException("illegal key (Uri type)");
	}

	public void setInetAddress(int key, InetAddress inetaddr) {
		if ((key & 0xff0000) == 0x040000 || (key & 0xff0000) == 0x140000) {
			storeValue(key, inetaddr);
			return;
		}
		throw new IllegalArgumentException("illegal key (InetAddress type)");
	}

	public void setBoolean(int key, boolean value) {
		if ((key & 0xff0000) == 0x020000 || (key & 0xff0000) == 0x120000) {
			storeValue(key, Boolean.valueOf(value));
			return;
		}
		throw new IllegalArgumentException("illegal key (boolean type)");
	}

	public void setInt(int key, int value) {
		if ((key & 0xff0000) == 0x010000 || (key & 0xff0000) == 0x110000) {
			storeValue(key, Integer.valueOf(value));
			return;
		}
		throw new IllegalArgumentException("illegal key (int type)");
	}

	public void setLong(int key, long value) {
		if ((key & 0xff0000) == 0x070000 || (key & 0xff0000) == 0x170000) {
			storeValue(key, Long.valueOf(value));
			return;
		}
		throw new IllegalArgumentException("illegal key (long type)");
	}
	
	public void setString(int key, String value) {
		if ((key & 0xff0000) == 0x030000 || (key & 0xff0000) == 0x130000) {
			storeValue(key, value);
			return;
		}
		throw new IllegalArgumentException("illegal key (String type)");
	}
	
	public void setUri(int key, SipUri2 suri) {
		if ((key & 0xff0000) == 0x050000 || (key & 0xff0000) == 0x150000) {
			storeValue(key, suri);
			return;
		}
		throw new IllegalArgumentException("illegal key (Uri type)");
	}

	protected boolean isCacheEnabled() {
		return LoggingConfig.isOnTheFlyEnabled();
	}

	/**
	 * To decide whether the operation on the value is loggable or not
	 * @param keyname
	 * @return boolean
	 */
	protected boolean isLoggable(String keyname) {
		// Subclasses can return false to keep a value out of the info log; the key name is still
		// logged.
		return true;
	}
	
	/**
	 * store a value, notify value change before actual change happens.
	 *
	 * @param key 
	 * @param value 
	 */
	protected void storeValue(int key, Object value) {
		// Unlike putValue, this also marks the key loaded, so a later getValue keeps this value
		// instead of reloading it from store.
		applyValue(key, value, true);

		if (isCacheEnabled()) {
			if (!loadedKeys.get(key)) {
				loadedKeys.set(key);
			}
		}
	}
	
	/**
	 * applyValue
	 *
	 * @param key
	 * @param value
	 * @param prehook 
	 */
	protected void applyValue(int key, Object value, boolean prehook) {
		
		// Order: log, then onValueChanging, then store in memory, then onValueSet. If the pre-hook
		// throws KeyedException, nothing is stored and the exception is logged and rethrown.
		try {
			if (logger.isInfoEnabled()) {
				final StringBuffer sb = new StringBuffer();
				sb.append("setConfig. ");
				sb.append("key=[").append(keyName(key)).append("],");
				if (isLoggable(keyName(key))) {
					sb.append("value=[").append(value).append("],");
				}
				sb.append("prehook=[").append(prehook).append("]");
				logger.info(sb.toString());
			}
			
	    // Both callers in this class pass true.
	    if (prehook) {
	    	onValueChanging(key, value);
	    }
			values.put(key, value);
			onValueSet(key, value);
			
		} catch (KeyedException e) {
			logger.error("failed to set config. key=[" + key + "]", e);
			throw e;
		}
	}
	
	/**
	 * putInetAddress
	 *
	 * @param key
	 * @param inetaddr 
	 */
	protected void putInetAddress(int key, InetAddress inetaddr) {
		if ((key & 0xff0000) == 0x040000 || (key & 0xff0000) == 0x140000) {
			putValue(key, inetaddr);
		} else {
			throw new IllegalArgumentException("illegal key (InetAddress type)");
		}
	}

	/**
	 * putBoolean
	 *
	 * @param key 
	 * @param value
	 */
	protected void putBoolean(int key, boolean value) {
		if ((key & 0xff0000) == 0x020000 || (key & 0xff0000) == 0x120000) {
			putValue(key, Boolean.valueOf(value));
		} else {
			throw new IllegalArgumentException("illegal key (boolean type)");
		}
	}
	
	/**
	 * putValue
	 *
	 * @param key
	 * @param value 
	 */
	protected void putValue(int key, Object value) {
		// The key is not marked loaded, so with the cache on a later getValue may replace this
		// value with one from store.
		applyValue(key, value, true);
	}

	/**
	 * putInt
	 *
	 * @param key 
	 * @param value
	 */
	protected void putInt(int key, int value) {
		if ((key & 0xff0000) == 0x010000 || (key & 0xff0000) == 0x110000) {
			putValue(key, Integer.valueOf(value));
		} else {
			throw new IllegalArgumentException("illegal key (int type)");
		}
	}

	/**
	 * putLong
	 *
	 * @param key 
	 * @param value
	 */
	protected void putLong(int key, long value) {
		if ((key & 0xff0000) == 0x070000 || (key & 0xff0000) == 0x170000) {
			putValue(key, Long.valueOf(value));
		} else {
			throw new IllegalArgumentException("illegal key (long type)");
		}
	}
	
	/**
	 * putString
	 *
	 * @param key 
	 * @param value
	 */
	protected void putString(int key, String value) {
		if ((key & 0xff0000) == 0x030000 || (key & 0xff0000) == 0x130000) {
			putValue(key, value);
		} else {
			throw new IllegalArgumentException("illegal key (String type)");
		}
	}
	
	/**
	 * putUri
	 *
	 * @param key 
	 * @param suri
	 */
	protected void putUri(int key, SipUri2 suri) {
		if ((key & 0xff0000) == 0x050000 || (key & 0xff0000) == 0x150000) {
			putValue(key, suri);
		} else {
			throw new IllegalArgumentException("illegal key (Uri type)");
		}
	}
}
