/*
 * Lists the occasions that trigger sending the push-call setting. Values travel and are compared
 * by name, so renaming a constant, ACOUNT_CHANGED included, breaks senders and receivers that
 * still use the old name.
 */
package events;

/**
 * When the push-call setting is (re)sent to the push server. Passed around by name() in intent
 * extras ("push_call_timing") and compared by name in SendPushCallSettingService.
 */
public enum BootEvent {
    FIRST_BOOT,
    ON_BOOT,
    ON_BOOT_FETCH,
    ON_DAY_AFTER_BOOT,
    APPLICATION_UPDATE,
    MIGRATE_FROM_IPHONE,
    ACOUNT_CHANGED,
    SIP_ADDRESS_CHANGED,
    REGISTRATION_ID_CHANGED,
    CHANGE_PUSH_CALL_OFF_TO_ON,
    CHANGE_PUSH_CALL_ON_TO_OFF,
    CALL_ENDED,
    CANCEL_CONTRACT_COMPLETE
}
