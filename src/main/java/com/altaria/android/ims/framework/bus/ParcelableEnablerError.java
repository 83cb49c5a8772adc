/*
 * Carries an ErrorInfo across a Binder boundary. writeToParcel flattens the ErrorInfo's source,
 * code and optional SIP cause into a Parcel, and CREATOR rebuilds a new ErrorInfo from the same
 * fields in the same order. The SIP cause travels as raw bytes and is parsed again on the
 * receiving side, so the rebuilt cause is a new object, not the sender's instance. equals and
 * hashCode delegate entirely to the wrapped ErrorInfo.
 */
package com.altaria.android.ims.framework.bus;

import android.os.Parcel;
import android.os.Parcelable;

import bus.ErrorInfo;

import parser.SipParser;

import sip.SipMessage;
import sip.SipResponse;

import util.Logger;

/**
 * A parcelable representation of ErrorInfo for Android cross-process transport.
 *
 * Wraps the error source string, error code integer, and an optional embedded
 * {@link SipMessage} as its cause. The SIP message is serialised as raw bytes
 * within the parcel.
 *
 * @see ErrorInfo
 */
public class ParcelableEnablerError implements Parcelable {

    /**
     * The package-private constructor leaves this null, and createFromParcel sets it straight
     * after. equals, hashCode and writeToParcel use it without a null check, so a wrapper needs a
     * non-null error before any of them runs.
     */
    private ErrorInfo error;

    ParcelableEnablerError() {
        error = null;
    }

    public ParcelableEnablerError(ErrorInfo error) {
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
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
        if (object instanceof ParcelableEnablerError == false) {
            return false;
        }
        ParcelableEnablerError rhs = (ParcelableEnablerError) object;
        return error.equals(rhs.error);
    }

    @Override
    public int hashCode() {
        return error.hashCode();
    }

    /**
     * Writes this object to the provided {@link Parcel}.
     *
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // dest structure
        // =======================
        // | String source
        // | Integer code
        // | Integer length of bytes
        // | Byte array for SIP message (optional)
        // =======================
        dest.writeString(this.error.getSource());
        dest.writeInt(this.error.getCode());
        SipMessage message = this.error.getCause();
        if (message == null) {
            // A zero length marks "no cause". The reader reads bytes only when the length is
            // positive, so nothing more may be written in this case.
            dest.writeInt(0);
        } else {
            byte[] bytes = message.toByteArray();
            // Parcel.writeByteArray writes its own length prefix before the bytes, so the record
            // holds the length twice. The explicit int lets the reader check the size before it
            // allocates.
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
        }
    }

    /**
     * Parcelable Creator for ParcelableEnablerError.
     *
     */
    public static final Creator<ParcelableEnablerError> CREATOR
            = new Creator<ParcelableEnablerError>() {

        /**
         * Constructs a ParcelableEnablerError object from a Parcel.
         *
         */
        @Override
        public ParcelableEnablerError createFromParcel(Parcel source) {
            // source structure
            // =======================
            // | String source
            // | Integer code
            // | Integer length of bytes
            // | Byte array for SIP message (optional)
            // =======================
            String id = source.readString();
            int code = source.readInt();;
            int length = source.readInt();
            SipResponse message = null;
            if (length > 0) {
                // Rejects a length larger than the data left in the parcel before allocating. For
                // example, a length of 5000 with 120 bytes remaining throws instead of creating a
                // 5000-byte array. A zero or negative length skips this whole block and leaves the
                // cause null.
                if (length > source.dataAvail()) {
                    throw new IllegalArgumentException(
                            "invalid SIP message length. length=[" + length + "]");
                }
                byte[] bytes = new byte[length];
                source.readByteArray(bytes);
                try {
                    // Any parse failure, including a parsed message that is not a SipResponse and
                    // so fails the cast, is logged and leaves message null. The ErrorInfo is still
                    // built from source and code.
                    message = (SipResponse) SipParser.parse(bytes);
                } catch (Exception e) {
                    Logger.error("ParcelableEnablerError",
                            "failed to parse SIP message", e);
                }
            }
            ParcelableEnablerError result = new ParcelableEnablerError();
            result.error = new ErrorInfo(id, code, message);
            return result;
        }

        /**
         * Constructs an array of ParcelableEnablerError objects.
         * @param size The length of the returned array.
         * @return An array of length 'size' containing instances of this class.
         */
        @Override
        public ParcelableEnablerError[] newArray(int size) {
            return new ParcelableEnablerError[size];
        }

    };

}
