/*
 * Key-value configuration over a FrameworkCore. It seeds defaults at construction and logs each
 * typed read with the key's name at debug level. While the cache is enabled, it has the backend
 * read and re-store a related value before four specific keys are read. The change hooks are empty
 * overrides.
 */
package app.ims.recovery;

import java.net.InetAddress;
import java.util.ArrayList;

import app.util2.LoggerFactory;

import bus.ConfigBase;
import bus.FrameworkCore;
import bus.InfoTypeNames;
import bus.KeyedException;

import sip.uri.SipUri2;

public class ImsInfoImpl extends ConfigBase {

    /**
     * Holds the backend that getValue uses for backfilling.
     */
    private FrameworkCore core;

    public ImsInfoImpl(FrameworkCore infoStore) {
        this.core = infoStore;
        // Assigned before initDefaults because the failure path logs through it.
        this.logger = LoggerFactory.forClass(ImsInfoImpl.class);
        // A KeyedException while seeding is only logged, and construction still completes.
        try {
            initDefaults();
        } catch (KeyedException e) {
            this.logger.error("failed to init ImsInfo", e);
        }
    }

    private void logInfo(int key, Object result) {
        // The message is built only when debug logging is on.
        if (this.logger.isDebugEnabled()) {
            StringBuffer msg = new StringBuffer();
            msg.append("getInfo. key=[").append(keyName(key)).append("], ");
            msg.append("value=[").append(result).append("]");
            this.logger.debug(msg.toString());
        }
    }

    /**
     * Static so that AbstractImsInfo can name keys for its logs without an instance.
     */
    public static String getKeyName(int key) {
        return InfoTypeNames.nameOf(key);
    }

    private void initDefaults() {
        putInt(65539, 2);
        putInt(65540, 2);
        putValue(393217, new ArrayList());
    }

    @Override
    public InetAddress getInetAddress(int key) {
        InetAddress version = super.getInetAddress(key);
        logInfo(key, version);
        return version;
    }

    @Override
    public boolean getBoolean(int key) {
        boolean version = super.getBoolean(key);
        logInfo(key, version);
        return version;
    }

    // Fills a few missing values from the backend before they are read
    @Override
    protected Object getValue(int key) {
        // With the cache disabled, no backfill runs and every key is read straight from super.
        if (!isCacheEnabled()) {
            return super.getValue(key);
        }
        // Each handled key follows one pattern. If super has no value, the backend reads a key and
        // writes the same value back, then super is read again and that result is returned,
        // possibly still null. The backend key may differ from the requested one: for example,
        // reading 65543 when super has nothing does getInt(65555), then setInt(65555, that int),
        // then returns super.getValue(65543).
        switch (key) {
            case 65537:
                try {
                    Object version = super.getValue(key);
                    if (version == null) {
                        int val = this.core.getBackend().getInt(65537);
                        this.core.getBackend().setInt(65537, val);
                    }
                } catch (KeyedException e) {
                    // Backend failures are only logged; the caller still gets super's current
                    // value rather than an exception.
                    this.logger.warn("failed to set value", e);
                }
                return super.getValue(key);
            case 65543:
                try {
                    Object version2 = super.getValue(key);
                    if (version2 == null) {
                        int val2 = this.core.getBackend().getInt(65555);
                        this.core.getBackend().setInt(65555, val2);
                    }
                } catch (KeyedException e2) {
                    this.logger.warn("failed to set value", e2);
                }
                return super.getValue(key);
            case 131074:
                try {
                    Object version3 = super.getValue(key);
                    if (version3 == null) {
                        boolean val3 = this.core.getBackend().getBoolean(131091);
                        this.core.getBackend().setBoolean(131091, val3);
                    }
                } catch (KeyedException e3) {
                    this.logger.warn("failed to set value", e3);
                }
                return super.getValue(key);
            case 327682:
                try {
                    Object version4 = super.getValue(key);
                    if (version4 == null) {
                        SipUri2 val4 = this.core.getBackend().getUri(327681);
                        this.core.getBackend().setUri(327681, val4);
                    }
                } catch (KeyedException e4) {
                    this.logger.warn("failed to set value", e4);
                }
                return super.getValue(key);
            default:
                return super.getValue(key);
        }
    }

    @Override
    public void onValueChanging(int key, Object value) {
    }

    @Override
    public void onValueSet(int key, Object value) {
    }

    @Override
    public int getInt(int key) {
        int version = super.getInt(key);
        logInfo(key, version);
        return version;
    }

    @Override
    public Object getObject(int key) {
        Object version = super.getObject(key);
        logInfo(key, version);
        return version;
    }

    @Override
    public String getString(int key) {
        String version = super.getString(key);
        logInfo(key, version);
        return version;
    }

    @Override
    public SipUri2 getUri(int key) {
        SipUri2 version = super.getUri(key);
        logInfo(key, version);
        return version;
    }

    @Override
    public String keyName(int key) {
        // Routes instance naming through the static lookup, so logInfo and getKeyName always
        // agree.
        return getKeyName(key);
    }
}
