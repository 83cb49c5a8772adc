/*
 * Shared constants for clients of IpphoneService: the intent action that binds its interface, and
 * the contract states a user can be in.
 */
package com.garrebex.voip.android.com050plus.service;

/**
 * Constants of the IpphoneService contract: the bind action and the contract states kept in the
 * settings (S_CONTRACT_STATE stores the constant's name, "NONE" by default).
 */
public interface IpphoneServiceConstants {

    /** Action of the intent that binds the Timing-A interface (IpphoneService2). */
    String SERVICE_DESCRIPTOR = "com.garrebex.voip.android.com050plus.service.IpphoneService2";

    /**
     * Stored by name, so renaming a constant changes what is written and no longer matches values
     * saved under the old name.
     */
    enum ContractStatus {
        NONE,
        PRE_CONTRACT_NOT_AUTHORIZED,
        PRE_CONTRACT_AUTHORIZING,
        AUTHORIZED,
        CONTRACTED
    }
}
