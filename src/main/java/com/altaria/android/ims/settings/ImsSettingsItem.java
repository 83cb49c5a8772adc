/*
 * Holds one configuration entry whose current value and default value are both kept as strings,
 * with an integer data-type code deciding which typed accessors may be used. Every typed getter
 * and setter first checks that code and throws IllegalArgumentException on a mismatch. Most
 * getters then read defaultValue while isDefault is true and value otherwise, parsing the string
 * into the requested type. Typed setters store the string form and clear isDefault, so later reads
 * switch to the value. Items come from the constructors, from the nested builder, or from assign
 * filling an empty instance; new items start with id -1, isDefault true and a null value.
 */
package com.altaria.android.ims.settings;

import android.text.TextUtils;

import net.dravelix.ConfigurationException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.SneakyThrows;

import sip.uri.SipUri2;

import util.NetworkUtils;
import util.Logger;

public class ImsSettingsItem implements SettingsContract {

	/**
	 * Leaves every field at its Java default: id 0, null strings, false flags and dataType 0. No
	 * typed accessor accepts dataType 0, so each of them throws until assign fills the instance.
	 */
	ImsSettingsItem() {}
	
	/**
	 * copy constructor
	 */
	ImsSettingsItem(ImsSettingsItem item) {
		
		// Copies through the getters. The two strings are shared by reference, which is harmless
		// because String is immutable.
		this (item.getId(),
			  item.getEnablerId(),
			  item.getKeyType(),
			  item.getKeyId(),
			  item.getKeyName(),
			  item.getDataType(),
			  item.isRestart(),
			  item.isDefault(),
			  item.getValue(),
			  item.getDefaultValue());
	}
	
	public ImsSettingsItem(long id,
						   String enablerId,
						   int kType,
						   int kId,
						   String kName,
						   int dType,
						   boolean restart,
						   boolean isDef, 
						   String value,
						   String defaultValue) {
		
		this.id = id;
		this.enablerId = enablerId;
		this.keyType = kType;
		this.keyId = kId;
		this.keyName = kName;
		this.dataType = dType;
		this.restart = restart;
		this.isDefault = isDef;
		this.value = value;
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Creates a new item that holds only an int default value.
	 */
	public ImsSettingsItem(String enablerId,
						   int kType,
						   int kId,
						   String kName,
						   int dType,
						   boolean restart,
						   int defaultValue) {
		
		// build
		this.enablerId = enablerId;
		this.keyType = kType;
		this.keyId = kId;
		this.keyName = kName;
		this.dataType = dType;
		this.restart = restart;
		// Stored as a decimal string, e.g. 5060 becomes "5060", which getIntValue parses back
		// while isDefault is true.
		this.defaultValue = Integer.toString(defaultValue);
		
		// initialize
		this.id = -1L;
		this.isDefault = true;
		this.value = null;
	}
	
	/**
	 * Creates a new item that holds only a boolean default value.
	 */
	public ImsSettingsItem(String enablerId,
						   int kType,
						   int kId,
						   String kName,
						   int dType,
						   boolean restart,
						   boolean defaultValue) {
		
		// build
		this.enablerId = enablerId;
		this.keyType = kType;
		this.keyId = kId;
		this.keyName = kName;
		this.dataType = dType;
		this.restart = restart;
		// Only the exact strings "true" and "false" are stored, and getBoolValue parses them back
		// with Boolean.valueOf.
		this.defaultValue = (defaultValue == true ? "true" : "false");
		
		// initialize
		this.id = -1L;
		this.isDefault = true;
		this.value = null;
	}

	/**
	 * Creates a new item that holds only a string default value.
	 */
	public ImsSettingsItem(String enablerId,
						   int kType,
						   int kId,
						   String kName,
						   int dType,
						   boolean restart,
						   String defaultValue) {
		
		// build
		this.enablerId = enablerId;
		this.keyType = kType;
		this.keyId = kId;
		this.keyName = kName;
		this.dataType = dType;
		this.restart = restart;
		this.defaultValue = defaultValue;
		
		// initialize
		this.id = -1L;
		this.isDefault = true;
		this.value = null;
	}
	
    public InetAddress getAddrValue() throws UnknownHostException {
    	
    	// Only data type 12 is read as an address.
    	if (this.dataType != 12)
    		throw new IllegalArgumentException ("getAddrValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    	//Resolve IPv4 to InetAddress
    	if (this.isDefault) {
    		// A null or empty string yields null rather than an exception. The current value is
    		// used even when empty; there is no fallback to the default here. Resolution failures
    		// surface as the declared UnknownHostException.
    		if (!TextUtils.isEmpty(this.defaultValue)) {
    			return NetworkUtils.resolveIpv4Address(this.defaultValue);
    		} else {
    			return null;
    		}
    	} else {
    		if (!TextUtils.isEmpty(this.value)) {
    			return NetworkUtils.resolveIpv4Address(this.value);
    		} else {
    			return null;
    		}
    	}
    }

    public boolean getBoolValue() {
    	
    	if (this.dataType != 3)
    		throw new IllegalArgumentException ("getBoolValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    	
    	if (this.isDefault)
    		return Boolean.valueOf(this.defaultValue);
    	return Boolean.valueOf(this.value);
    }
    
    public int getDataType() {
    	return this.dataType;
    }

    public int getDefaultIntValue () {
    	
    	if (this.dataType != 1)
    		throw new IllegalArgumentException ("getDefaultIntValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");

    	try {
    		// Integer.valueOf also throws NumberFormatException on null, so a missing default
    		// gives -1 with a warning. Callers cannot tell that from a stored default of -1.
    		return Integer.valueOf(this.defaultValue).intValue(); 
    	} catch (NumberFormatException e) {
    		Logger.warn("ImsSettingsItem", "failed to parse default int value. keyName=[" + this.keyName + "], defval=[" + this.defaultValue + "]", e);
    		return -1;
    	}
    }
    
    public long getDefaultLongValue () {
    	
    	if (this.dataType != 2)
    		throw new IllegalArgumentException ("getDefaultLongValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");

    	try {
    		return Long.valueOf(this.defaultValue).longValue(); 
    	} catch (NumberFormatException e) {
    		Logger.warn("ImsSettingsItem", "failed to parse default long value. keyName=[" + this.keyName + "], defval=[" + this.defaultValue + "]", e);
    		return -1;
    	}
    }

    /**
     * Ignores isDefault and always returns the default string, which may be null.
     */
    public String getDefaultStringValue () {
    	
    	// only the string based data types are accepted
    	if (this.dataType != 11	&&
    		this.dataType != 12 	&&
    		this.dataType != 21		&&
    		this.dataType != 31)
    		throw new IllegalArgumentException ("getDefaultStringValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");

    	return this.defaultValue;
    }
    
	public String getEnablerId() {
		return this.enablerId;
	}
	
	public long getId() {
		return this.id;
	}

    @SneakyThrows
    public SipUri2 getImsUriValue() { 

    	String uri;
    	
    	if (this.dataType != 31)
    		throw new IllegalArgumentException ("getImsUriValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    
    	if (this.isDefault) {
    		
    		// An empty or null default is rejected up front instead of being passed to the parser.
    		if (TextUtils.isEmpty(this.defaultValue))
    			throw new ConfigurationException ("getImsUriValue: invalid default uri. uri is empty");
    		
    		uri = this.defaultValue;
    		
    		try {
    			return SipUri2.parse(uri);
    		} catch (Exception e) {
    			throw new ConfigurationException ("getImsUriValue: invalid default uri. uri=[" + uri + "]");
			}
    	} else {
    		
    		// Unlike the int and long getters, an empty current value does not fall back to the
    		// default; it throws.
    		if (TextUtils.isEmpty(this.value))
    			throw new ConfigurationException ("getImsUriValue: invalid uri. uri is empty");
    		
    		uri = this.value;
    		
    		try {
    			return SipUri2.parse(uri);
    		} catch (Exception e) {
    			throw new ConfigurationException ("getImsUriValue: invalid uri. uri=[" + uri + "]");
			}
    	}
    }
    
    public int getIntValue() {
    	
    	if (this.dataType != 1)
    		throw new IllegalArgumentException ("getIntValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    
    	if (this.isDefault) {
        	try {
        		return Integer.valueOf(this.defaultValue).intValue();
        	} catch (NumberFormatException e) { 
        		Logger.warn("ImsSettingsItem", "failed to parse default int value. keyName=[" + this.keyName + "], defval=[" + this.defaultValue + "]", e);
        		return -1;
        	}
    	} else {
    		try {
    			// When the current value fails to parse, the default is tried next. For example,
    			// value "abc" with default "10" returns 10. A null value, which assign can leave
    			// with isDefault false, takes the same path. Only when both fail is -1 returned.
    			return Integer.valueOf(this.value).intValue();
        	} catch (NumberFormatException e) {
        		Logger.warn("ImsSettingsItem", "failed to parse int value. try to parse defval. keyName=[" + this.keyName + "], value=[" + this.value + "]", e);
            	try {
            		return Integer.valueOf(this.defaultValue).intValue();
            	} catch (NumberFormatException fe) {
            		Logger.warn("ImsSettingsItem", "failed to parse default int value. keyName=[" + this.keyName + "], defval=[" + this.defaultValue + "]", fe);
            		return -1;
            	}
        	}
    	}
    }

    public int getKeyId() {
    	return this.keyId;
    }

    public String getKeyName() {
    	return this.keyName;
    }

    public int getKeyType() {
    	return this.keyType;
    }

    public long getLongValue() {

    	// Data type 2 is the long counterpart of the int handling above, with the same fallback
    	// order and -1 result.
    	if (this.dataType != 2)
    		throw new IllegalArgumentException ("getLongValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    
    	if (this.isDefault) {
        	try {
        		return Long.valueOf(this.defaultValue).longValue();
        	} catch (NumberFormatException e) { 
        		Logger.warn("ImsSettingsItem", "failed to parse default long value. keyName=[" + this.keyName + "], defval=[" + this.defaultValue + "]", e);
        		return -1;
        	}
    	} else {
    		try {
    			// For example, value "x" with default "300000" logs a warning and returns 300000L.
    			return Long.valueOf(this.value).longValue();
        	} catch (NumberFormatException e) {
        		Logger.warn("ImsSettingsItem", "failed to parse long value. try to parse defval. keyName=[" + this.keyName + "], value=[" + this.value + "]", e);
            	try {
            		return Long.valueOf(this.defaultValue).longValue();
            	} catch (NumberFormatException fe) {
            		Logger.warn("ImsSettingsItem", "failed to parse default long value. keyName=[" + this.keyName + "], defval=[" + this.defaultValue + "]", fe);
            		return -1;
            	}
        	}
    	}
    }
    
    /**
     * These raw accessors bypass the data-type check and the isDefault choice; the copy
     * constructor relies on them to copy both strings as they are.
     */
    protected String getDefaultValue() {
        
    	return this.defaultValue;
    }
    
    protected String getValue() {

    	return this.value;
    }

    public String getStringValue() {
    	
    	// Same four string-based codes as getDefaultStringValue, so anything accepted there is
    	// accepted here.
    	if (this.dataType != 11	&&
        	this.dataType != 12 	&&
        	this.dataType != 21		&&
        	this.dataType != 31)
        	throw new IllegalArgumentException ("getStringValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");

    	// Returns the raw string without parsing; either branch can be null.
    	if (this.isDefault)
    		return this.defaultValue;
        return this.value;
    }
    
    public boolean isDefault() {
    	return this.isDefault;
    }

    public boolean isRestart() {
    	return this.restart;
    }

    public void setBoolValue(boolean newValue) {

    	if (this.dataType != 3)
    		throw new IllegalArgumentException("setBoolValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    	
    	// Clearing isDefault before storing makes every later getter read value. No method here
    	// returns an item to its default except assign.
    	this.isDefault = false;
    	this.value = (newValue == true ? "true" : "false");
    }
    
    @Override public String toString() {
    	
    	// Includes both value and defval; use toStringFiltered(true) when those strings must not
    	// appear. Each field ends with ", ", including the last.
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("id=[" + this.id + "], ");
    	sb.append("enablerId=[" + this.enablerId + "], ");
    	// The keyType and dataType codes are printed through Owner.ownerName and
    	// DataType.dataTypeName rather than as raw numbers.
    	sb.append("keyType=[" + Owner.ownerName(this.keyType) + "], ");
    	sb.append("keyId=[" + this.keyId + "], ");
    	sb.append("keyName=[" + this.keyName + "], ");
    	sb.append("dataType=[" + DataType.dataTypeName(this.dataType) + "], ");
    	sb.append("restart=[" + this.restart + "], ");
    	sb.append("default=[" + this.isDefault + "], ");
    	sb.append("value=[" + this.value + "], ");
    	sb.append("defval=[" + this.defaultValue + "], ");
    	
    	return sb.toString();
    }
    
    public void setId(long id) {
    	this.id = id;
    }

    public void setIntValue(int newValue) {

    	if (this.dataType != 1)
    		throw new IllegalArgumentException("setIntValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    	
    	this.isDefault = false;
    	this.value = Integer.toString(newValue);
    }

    public void setLongValue(long newValue) {

    	if (this.dataType != 2)
    		throw new IllegalArgumentException("setLongValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    	
    	this.isDefault = false;
    	this.value = Long.toString(newValue);
    }

    /**
     * null is accepted and stored. Afterwards getStringValue returns null and getImsUriValue
     * throws for an empty uri.
     */
    public void setStringValue (String newValue) {
    	
    	if (this.dataType != 11	&&
        	this.dataType != 12 	&&
        	this.dataType != 21		&&
        	this.dataType != 31)
        	throw new IllegalArgumentException("setStringValue: invalid data type. keyName=[" + this.keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
    	
    	this.isDefault = false;
    	this.value = newValue;
    }
    
    public String toStringFiltered(boolean isFilter) {
    	
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("id=[" + this.id + "], ");
    	sb.append("enablerId=[" + this.enablerId + "], ");
    	sb.append("keyType=[" + Owner.ownerName(this.keyType) + "], ");
    	sb.append("keyId=[" + this.keyId + "], ");
    	sb.append("keyName=[" + this.keyName + "], ");
    	sb.append("dataType=[" + DataType.dataTypeName(this.dataType) + "], ");
    	sb.append("restart=[" + this.restart + "], ");
    	sb.append("default=[" + this.isDefault + "], ");
    	// With isFilter false the output matches toString.
    	if (!isFilter) {
    		 sb.append("value=[" + this.value + "], ");
    	     sb.append("defval=[" + this.defaultValue + "], ");
    	}

    	return sb.toString();
    }
	
    /**
     * Overwrites every field with no data-type check, letting an instance made by the no-arg
     * constructor be filled in place. The caller is responsible for a dataType and strings that
     * fit each other.
     */
    void assign(long id,
			    String enablerId,
			    int kType,
			    int kId,
			    String kName,
			    int dType,
			    boolean restart,
			    boolean isDef, 
			    String value,
			    String defaultValue) {
    	
    	this.id = id;
    	this.enablerId = enablerId;
    	this.keyType = kType;
    	this.keyId = kId;
    	this.keyName = kName;
    	this.dataType = dType;
    	this.restart = restart;
    	this.isDefault = isDef;
    	this.value = value;
    	this.defaultValue = defaultValue;
    }
	
	/**
	 * The constructor fixes the identity fields and dataType. The setDefault methods check their
	 * type against that code, and build hands everything to the full constructor. No method
	 * changes id, isDefault or value, so a built item always has id -1, isDefault true and a null
	 * value. For example, a builder with dType 1 followed by setDefaultInt(7).build() gives
	 * defaultValue "7" and getIntValue() 7.
	 */
	public static class ImsSettingsItemBuilder {
		
		/// end Builder method
		public ImsSettingsItem build() {
			
			return new ImsSettingsItem (
					
					  id,
					  enablerId,
					  keyType,
					  keyId,
					  keyName,
					  dataType,
					  restart,
					  isDefault,
					  value,
					  defaultValue
			);
		}
		
		/// continue Builder method
		public ImsSettingsItemBuilder setDefaultBool (boolean defaultValue) {
	
		    // The check uses the dataType fixed in the builder constructor, so each setDefault
		    // call must match it; setDefaultBool on a type-1 builder throws.
		    if (dataType != 3)
		    	throw new IllegalArgumentException("setDefaultBool: invalid data type. keyName=[" + keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
		    
		    this.defaultValue = (defaultValue == true ? "true" : "false");
		    return this;
		}
		
		/// continue Builder method
		public ImsSettingsItemBuilder setDefaultInt(int defaultValue) {
	    	
		    if (dataType != 1)
		    	throw new IllegalArgumentException("setDefaultInt: invalid data type. keyName=[" + keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
	    	
	    	// Each setDefault call replaces the previous default; only the last one reaches build.
	    	this.defaultValue = Integer.toString(defaultValue);
		    return this;
		}

		/// continue Builder method
		public ImsSettingsItemBuilder setDefaultLong(long defaultValue) {

		    if (dataType != 2)
		    	throw new IllegalArgumentException("setDefaultLong: invalid data type. keyName=[" + keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
	    	
	    	this.defaultValue = Long.toString(defaultValue);
		    return this;
		}

		/// continue Builder method
		public ImsSettingsItemBuilder setDefaultString(String defaultValue) {
	    	
		    // Accepts the same string based data types as the item's string getters: 11, 12, 21
		    // and 31.
		    if (dataType != 11	&&
		    	dataType != 12	&&
		    	dataType != 21	&&
		    	dataType != 31)
		    	throw new IllegalArgumentException("setDefaultString: invalid data type. keyName=[" + keyName + "], dataType=[" + DataType.dataTypeName(dataType) + "]");
	    	
	    	this.defaultValue = defaultValue;
		    return this;
		}
		
		/// continue Builder method
		public ImsSettingsItemBuilder setRestart (boolean restart) {
	
			// restart is never set in the constructor, so it stays false unless this is called.
			this.restart = restart;
		    return this;
		}
		
		public ImsSettingsItemBuilder(String enablerId,
				 					  int kType,
				 					  int kId,
				 					  String kName,
				 					  int dType) {

			// build
			this.enablerId = enablerId;
			this.keyType = kType;
			this.keyId = kId;
			this.keyName = kName;
			this.dataType = dType;
			
			// assign
			this.id = -1L;
			this.isDefault = true;
			this.value = null;
			// Without a setDefault call, build produces an item whose default is null. Its int and
			// long getters then return -1 and its string getter returns null.
			this.defaultValue = null;
		}
		
		/**
		 * These are not final, but nothing in the builder changes them after the constructor.
		 */
		private long id;
		private final String enablerId;
		private final int keyType;
		private final int keyId;
		private final String keyName;
		private final int dataType;
		private boolean restart;
		private boolean isDefault;
		private String value;
		private String defaultValue;
	}

    /**
     * Every type is held in value and defaultValue as a string, and isDefault chooses which one
     * the getters read. All fields are mutable through setId, the typed setters and assign.
     */
    private long id;
    private String enablerId;
    private int keyType;
    private int keyId;
    private String keyName;
    private int dataType;
    private boolean restart;
    private boolean isDefault;
    private String value;
    private String defaultValue;
}
