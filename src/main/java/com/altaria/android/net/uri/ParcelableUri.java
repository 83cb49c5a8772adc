package com.altaria.android.net.uri;

import android.os.Parcel;
import android.os.Parcelable;

import net.dravelix.ConfigurationException;

import sip.uri.SipUri2;

/**
 * The implementation of parcelable URI for SIP address handling.
 */
public class ParcelableUri implements Parcelable {
    /**
     * The address information of the class instance.
     */
    private SipUri2 uri = null;

    /**
     * Constructor for internal use.
     */
    ParcelableUri() {
    }

    /**
     * The constructor to create URI instance from an SIP URI.
     *
     * @param uri SIP URI instance
     */
    public ParcelableUri(SipUri2 uri) {
        this.uri = uri;
    }

    /**
     * The method to get URI information.
     *
     * @return URI instance
     */
    public SipUri2 getUri() {
        return uri;
    }

    /**
     * The method called by Android system to get device-dependent info.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The method to check if the specified object has the same parameter.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (!(obj instanceof ParcelableUri)) return false;

        // Equality, hashCode and toString delegate to the wrapped SipUri2. Each throws
        // NullPointerException if uri is null.
        return uri.equals(((ParcelableUri) obj).uri);
    }

    /**
     * The method to get hash value.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    /**
     * The method to convert essential information to string information.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return uri.toString();
    }

    /**
     * The method called by Android system to write the object to a Parcel.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The URI travels as its string form, so whatever toString produces must be accepted
            // by SipUri2.parse on the reading side.
            dest.writeString(uri.toString());
        } catch (Exception e) {
            // A null string is written on failure, so the parcel still holds one value for the
            // reader.
            dest.writeString(null);
        }
    }

    /**
     * This field is needed for Android to be able to create new objects,
     * individually or as arrays.
     */
    public static final Parcelable.Creator<ParcelableUri> CREATOR
            = new Parcelable.Creator<ParcelableUri>() {
        /**
         * The method to create a new instance of the Parcelable class
         * from Parcelable object.
         */
        public ParcelableUri createFromParcel(Parcel source) {
            try {
                ParcelableUri object = new ParcelableUri();
                // When the text fails to parse this returns null instead of an object, and readers
                // must allow for that.
                object.uri = SipUri2.parse(source.readString());
                return object;
            } catch (ConfigurationException e) {
                return null;
            }
        }

        /**
         * The method to create a new array of the Parcelable class.
         */
        public ParcelableUri[] newArray(int size) {
            return new ParcelableUri[size];
        }
    };
}
