package com.altaria.android.net.sip;

import android.os.Parcel;
import android.os.Parcelable;

import sip.DialogId;

/**
 * The implementation of parcelable dialog-id class for SipDialog interface.
 */
public class ParcelableDialogId implements Parcelable {
    private DialogId dialogId = null;

    /**
     * Constructor for internal use.
     */
    ParcelableDialogId() {
    }

    /**
     * The constructor.
     */
    public ParcelableDialogId(DialogId dialogId) {
        this.dialogId = dialogId;
    }

    /**
     * The method to get dialog-id instance.
     */
    public DialogId getDialogId() {
        return dialogId;
    }

    /**
     * The method called by Android system to get device-dependent value.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This method checks if the specified object has the same value.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (!(obj instanceof ParcelableDialogId)) return false;
        if (obj == this) return true;

        // Equality, hashCode and toString delegate to the wrapped DialogId. Each throws
        // NullPointerException if dialogId is null.
        return dialogId.equals(((ParcelableDialogId) obj).dialogId);
    }

    /**
     * This method gets a hash value of the instance.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return dialogId.hashCode();
    }

    /**
     * This method converts the instance value to string.
     * <p/>
     * {@inheritDoc}
     */
    public String toString() {
        return dialogId.toString();
    }

    /**
     * The method called by the system to write this object to Parcel for
     * DialogId transfer.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The three strings are written as call-id, remote tag, local tag. createFromParcel
            // reads them back in this same order.
            dest.writeString(dialogId.getCallId());
            dest.writeString(dialogId.getRemoteTag());
            dest.writeString(dialogId.getLocalTag());
        } catch (Exception e) {
            // The fallback still writes three values so the reader consumes the count it expects.
            dest.writeString(null);
            dest.writeString(null);
            dest.writeString(null);
        }
    }

    /**
     * This field is needed for Android to be able to create new objects,
     * individually or as arrays.
     * <p/>
     * The method creates a new Parcelable object.
     */
    public static final Parcelable.Creator<ParcelableDialogId> CREATOR
            = new Parcelable.Creator<ParcelableDialogId>() {
        public ParcelableDialogId createFromParcel(Parcel src) {
            ParcelableDialogId obj = new ParcelableDialogId();
            // Java evaluates arguments left to right, so the three reads follow the write order.
            // Keep that order if the reads are split into separate statements.
            obj.dialogId = new DialogId(src.readString(), src.readString(), src.readString());
            return obj;
        }

        public ParcelableDialogId[] newArray(int size) {
            return new ParcelableDialogId[size];
        }
    };
}
