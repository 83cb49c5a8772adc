/*
 * Base ImsInfo that answers each typed read (URI, boolean, int, string, address, enabler state) by
 * delegating to the RecoveryFramework given at construction and logging the key's name and value
 * at debug level. Key names come from ImsInfoImpl.getKeyName. The listener, credential and
 * unregister methods of ImsInfo are left to subclasses.
 */
package app.ims.recovery;

import java.net.InetAddress;

import app.util2.LoggerFactory;

import log.Logger;

import sip.uri.SipUri2;

public abstract class AbstractImsInfo implements ImsInfo {

    protected static final Logger LOG = LoggerFactory.forClass(AbstractImsInfo.class);
    /**
     * Every getter dereferences this, so it must be non-null.
     */
    protected RecoveryFramework mInfoMgr;

    public AbstractImsInfo(RecoveryFramework infoMgr) {
        this.mInfoMgr = infoMgr;
    }

    @Override
    public SipUri2 getUriInfo(int key) {
        SipUri2 val = this.mInfoMgr.getLocalQuality(key);
        Logger logger = LOG;
        logger.debug("getUriInfo: key=[" + ImsInfoImpl.getKeyName(key) + "], val=[" + val + "]");
        return val;
    }

    @Override
    public boolean getBoolInfo(int key) {
        boolean value = this.mInfoMgr.isLocalFlag(key);
        Logger logger = LOG;
        logger.debug("getBoolInfo: key=[" + ImsInfoImpl.getKeyName(key) + "], val=[" + value + "]");
        return value;
    }

    @Override
    public int getIntInfo(int key) {
        int value = this.mInfoMgr.getLocalInt(key);
        Logger logger = LOG;
        logger.debug("getIntInfo: key=[" + ImsInfoImpl.getKeyName(key) + "], val=[" + value + "]");
        return value;
    }

    @Override
    public String getStringInfo(int key) {
        String value = this.mInfoMgr.getLocalString(key);
        Logger logger = LOG;
        logger.debug("getStringInfo: key=[" + ImsInfoImpl.getKeyName(key) + "], val=[" + value + "]");
        return value;
    }

    @Override
    public int getEnablerState(String enablerId) {
        LOG.debug("getEnablerState: enablerId=[" + enablerId + "]");
        // getState is called directly on the looked-up enabler, so the id must resolve to an
        // enabler.
        return this.mInfoMgr.getEnabler(enablerId).getState();
    }

    @Override
    public InetAddress getAddressInfo(int key) {
        InetAddress value = this.mInfoMgr.getLocalAddress(key);
        Logger logger = LOG;
        logger.debug("getAddressInfo: key=[" + ImsInfoImpl.getKeyName(key) + "], val=[" + value + "]");
        return value;
    }
}
