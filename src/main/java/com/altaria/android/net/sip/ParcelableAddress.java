package com.altaria.android.net.sip;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

import util.NetworkUtils;

/**
 * The implementation of parcelable address for network (socket) handling.
 */
public class ParcelableAddress implements Parcelable {
    /**
     * The address information of the class instance.
     */
    private InetAddress address = null;

    /**
     * Constructor for internal use.
     */
    ParcelableAddress() {
    }

    /**
     * The constructor to create address instance from an Internet address.
     *
     * @param address Internet address
     */
    public ParcelableAddress(InetAddress address) {
        this.address = address;
    }

    /**
     * The method to get address information.
     *
     * @return address instance
     */
    public InetAddress getAddress() {
        return address;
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
        if (!(obj instanceof ParcelableAddress)) return false;

        // Equality, hashCode and toString delegate to the wrapped InetAddress. Each throws
        // NullPointerException if no address was set.
        return address.equals(((ParcelableAddress) obj).address);
    }

    /**
     * The method to get hash value.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /**
     * The method to convert essential information to string information.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return address.toString();
    }

    /**
     * The method called by Android system to write the object to a Parcel.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(address.getHostAddress());
        } catch (Exception e) {
            // A string is still written on failure, so the parcel always holds exactly one value
            // for createFromParcel to read.
            dest.writeString(null);
        }
    }

    /**
     * This field is needed for Android to be able to create new objects,
     * individually or as arrays.
     */
    public static final Parcelable.Creator<ParcelableAddress> CREATOR
            = new Parcelable.Creator<ParcelableAddress>() {
        /**
         * The method to create a new instance of the Parcelable class
         * from Parcelable object.
         */
        public ParcelableAddress createFromParcel(Parcel source) {
            try {
                ParcelableAddress object = new ParcelableAddress();
                // The written text goes through NetworkUtils.resolveIpv4Address, so the form
                // written above must be one that method accepts.
                object.address = NetworkUtils.resolveIpv4Address(source.readString());
                return object;
            } catch (UnknownHostException e) {
                // When resolution fails this returns null instead of an object, so readers of the
                // parcel must allow for a null element.
                return null;
            }
        }

        /**
         * The method to create a new array of the Parcelable class.
         */
        public ParcelableAddress[] newArray(int size) {
            return new ParcelableAddress[size];
        }
    };
}
