/*
 * Carries a Setting across a Binder boundary as ten positional fields. writeToParcel emits them in
 * a fixed order, and CREATOR reads them back in that same order into a new Setting, pairing each
 * getter with a differently named setter by position alone. Adding, removing or reordering a field
 * on one side without the other shifts every later read. The IdSetHeader value travels as its
 * string form and is parsed again on arrival, while equals and hashCode delegate to the wrapped
 * Setting.
 */
package com.altaria.android.ims.framework.bus;

import android.os.Parcel;
import android.os.Parcelable;

import bus.Setting;

import parser.ParseException2;

import sip.header.IdSetHeader;

import util.Logger;

/**
 * A parcelable representation of Setting for Android cross-process transport.
 *
 * @see Setting
 */
public class ParcelableEnablerInfo implements Parcelable {

    /**
     * The package-private constructor leaves this null until createFromParcel assigns it. equals,
     * hashCode and writeToParcel use it without a check.
     */
    private Setting info;

    ParcelableEnablerInfo() {
        info = null;
    }

    public ParcelableEnablerInfo(Setting info) {
        this.info = info;
    }

    public Setting getInfo() {
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof ParcelableEnablerInfo == false) {
            return false;
        }
        ParcelableEnablerInfo rhs = (ParcelableEnablerInfo) object;
        return info.equals(rhs.info);
    }

    @Override
    public int hashCode() {
        return info.hashCode();
    }

    /**
     * Writes this object to the provided {@link Parcel}.
     *
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // dest structure
        // =======================
        // | String info.getKey()
        // | Integer info.getResponseSessionId()
        // | Integer info.getIntValue()
        // | String info.getConfig()
        // | String info.getT1()
        // | String info.getRequestSessionId()
        // | String info.retransmitResponse()
        // | String info.getT2()
        // | String info.getStatusCode()
        // | Integer info.getTimeout()
        // =======================
        dest.writeString(this.info.getRequestTimeout());
        dest.writeInt(this.info.getResponseSessionId());
        dest.writeInt(this.info.getIntValue());
        dest.writeString(this.info.getConfig());
        IdSetHeader idSet = this.info.getT1();
        // A missing header is written as a null string rather than skipped, so the slot stays
        // present and every later field keeps its position. readString then returns null for it
        // and the reader skips parsing.
        if (idSet != null) {
            dest.writeString(idSet.toString());
        } else {
            dest.writeString(null);
        }
        dest.writeString(this.info.getRequestSessionId());
        dest.writeString(this.info.retransmitResponse());
        dest.writeString(this.info.getT2());
        dest.writeString(this.info.getStatusCode());
        dest.writeInt(this.info.getTimeout());
    }

    /**
     * Parcelable Creator for ParcelableEnablerInfo.
     *
     */
    public static final Creator<ParcelableEnablerInfo> CREATOR
            = new Creator<ParcelableEnablerInfo>() {

        /**
         * Constructs a ParcelableEnablerInfo object from a Parcel.
         *
         */
        @Override
        public ParcelableEnablerInfo createFromParcel(Parcel source) {
            // source structure
            // =======================
            // | String info.getKey()
            // | Integer info.getResponseSessionId()
            // | Integer info.getIntValue()
            // | String info.getConfig()
            // | String info.getT1()
            // | String info.getRequestSessionId()
            // | String info.retransmitResponse()
            // | String info.getT2()
            // | String info.getStatusCode()
            // | Integer info.getTimeout()
            // =======================
            ParcelableEnablerInfo result = new ParcelableEnablerInfo();
            String key = source.readString();
            // The first string of the record becomes the constructor argument of the new Setting.
            // Every later field is applied through a setter.
            result.info = new Setting(key);
            // The first int, written from getResponseSessionId, is restored through setFlags; the
            // pairing rests purely on position.
            result.info.setFlags(source.readInt());
            result.info.setIntValue(source.readInt());
            result.info.setStrValue(source.readString());
            String method = source.readString();
            if (method != null) {
                try {
                    IdSetHeader methods = new IdSetHeader(method);
                    // If parsing fails, the object value stays unset. The string has already been
                    // consumed, though, so the following reads stay aligned with what
                    // writeToParcel emitted.
                    result.info.setObjValue(methods);
                } catch (ParseException2 e) {
                    Logger.error("ParcelableEnablerInfo",
                            "failed to parse method set", e);
                }
            }
            result.info.setAltValue(source.readString());
            result.info.setExtraValue(source.readString());
            result.info.setHintValue(source.readString());
            result.info.setLabelValue(source.readString());
            // The last field, the int written from getTimeout, is restored through setPriority.
            result.info.setPriority(source.readInt());
            return result;
        }

        /**
         * Constructs an array of ParcelableEnablerInfo objects.
         * @param size The length of the returned array.
         * @return An array of length 'size' containing instances of this class.
         */
        @Override
        public ParcelableEnablerInfo[] newArray(int size) {
            return new ParcelableEnablerInfo[size];
        }

    };

}
