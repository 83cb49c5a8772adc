/*
 * Wraps either a bus notice (type 0) or a SIP message (type 1) so it can cross a Binder boundary.
 * writeToParcel writes the type first and then a type-specific record, and CREATOR reads the type
 * and follows the same branch, so both sides must agree on every field order. A notice carries a
 * sub-type that selects a RegistrationEvent or TransitionEvent payload. A SIP message travels as
 * raw bytes plus an optional flow token, which is attached again on arrival through the private
 * SenderAddress. Only the SIP constructor is public, and notice payloads are set only in
 * createFromParcel.
 */
package com.altaria.android.ims.framework.bus;

import android.os.Parcel;
import android.os.Parcelable;

import callback.InvalidStateException;

import net.dravelix.ConnectorId;

import parser.SipParser;

import sip.SipMessage;

import util.Logger;

import bus.MessageEvent;
import bus.RegistrationEvent;
import bus.TransitionEvent;

public class ParcelableMessage implements Parcelable {

    /**
     * 0 means the notice field holds the payload and 1 means sipMessage does. Any other value read
     * from a parcel leaves both payloads unset.
     */
    private int type;
    private SipMessage sipMessage;
    /**
     * Assigned only in createFromParcel, so a type-0 object made by the package-private
     * constructor has no notice until then.
     */
    private MessageEvent notice = null;

    ParcelableMessage() {
        type = 0;
        sipMessage = null;
    }

    public ParcelableMessage(SipMessage message) {
        type = 1;
        sipMessage = message;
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
        if (object instanceof ParcelableMessage == false) {
            return false;
        }
        ParcelableMessage rhs = (ParcelableMessage) object;
        // Dispatches on this object's own type and compares only the matching payload field.
        switch (type) {
        case 0:
            return notice.equals(rhs.notice);
        case 1:
            return sipMessage.equals(rhs.sipMessage);
        default:
            return false;
        }
    }

    @Override
    public int hashCode() {
        switch (type) {
        case 0:
            // XOR with the type separates the two kinds. For type 1, a message hash of 8 yields 9,
            // while type 0 leaves the notice hash unchanged.
            return type ^ notice.hashCode();
        case 1:
            return type ^ sipMessage.hashCode();
        default:
            return type;
        }
    }

    public SipMessage getSipMessage() {
        // Any type other than 1 throws InvalidStateException instead of returning a null message.
        if (type != 1) {
            throw new InvalidStateException("unexpected message type");
        }
        return sipMessage;
    }

    public int getType() {
        return type;
    }

    /**
     * Writes this object to the provided {@link Parcel}.
     *
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Notice of type 2
        // dest structure
        // =======================
        // | Integer type
        // | Integer ntype
        // | String notice.getSource()
        // | String notice.getDestination()
        // | Integer ((RegistrationEvent) notice).getRegStatus()
        // =======================
        //
        // Notice of type 3
        // dest structure
        // =======================
        // | Integer type
        // | Integer ntype
        // | String notice.getSource()
        // | String notice.getDestination()
        // | Integer ((TransitionEvent) notice).getPrevious()
        // | Integer ((TransitionEvent) notice).getCurrent()
        // =======================
        //
        // SipMessage
        // dest structure
        // =======================
        // | Integer type
        // | Integer bytes.length
        // | Byte array for SIP message
        // | String sipMessage.getCredentials().getFlowToken()
        // =======================
        dest.writeInt(type);
        switch (type) {
        case 0:
            int ntype = notice.getType();
            dest.writeInt(ntype);
            dest.writeString(notice.getSource());
            dest.writeString(notice.getDestination());
            // Each notice sub-type appends its own ints: 2 adds one registration status, and 3
            // adds the previous and current values. An unknown sub-type writes nothing extra,
            // which matches the reader's default branch reading nothing extra.
            switch (ntype) {
            case 2:
                dest.writeInt(((RegistrationEvent) notice).getRegStatus());
                break;
            case 3:
                dest.writeInt(((TransitionEvent) notice).getPrevious());
                dest.writeInt(((TransitionEvent) notice).getCurrent());
                break;
            default:
                Logger.warn("ParcelableMessage", "unexpected notice type. "
                        + "ntype=[" + ntype + "]");
            }
            break;
        case 1:
            byte[] bytes = sipMessage.toByteArray();
            dest.writeInt(bytes.length);
            // writeByteArray adds its own length prefix, so the record holds the length twice. The
            // first int lets the reader validate the size before allocating.
            dest.writeByteArray(bytes);
            String token = null;
            // A flow token is forwarded only from credentials that are not a SenderAddress.
            // createFromParcel attaches SenderAddress credentials, so a message received this way
            // is written out again with a null token.
            if (sipMessage.getCredentials() != null
                    && sipMessage.getCredentials() instanceof SenderAddress
                            == false) {
                String val = sipMessage.getCredentials().getFlowToken();
                if (val != null) {
                    token = val;
                }
            }
            // The token slot is always written, as null when there is no token, so the reader can
            // read it unconditionally.
            dest.writeString(token);
            break;
        default:
            Logger.warn("ParcelableMessage", "unexpected message type. "
                    + "type=[" + type + "]");
        }
    }

    /**
     * Parcelable Creator for ParcelableMessage.
     *
     */
    public static final Creator<ParcelableMessage> CREATOR
            = new Creator<ParcelableMessage>() {

        /**
         * Constructs a ParcelableMessage object from a Parcel.
         *
         */
        @Override
        public ParcelableMessage createFromParcel(Parcel source) {
            // Notice of type 2
            // source structure
            // =======================
            // | Integer type
            // | Integer ntype
            // | String notice.getSource()
            // | String notice.getDestination()
            // | Integer ((RegistrationEvent) notice).getRegStatus()
            // =======================
            //
            // Notice of type 3
            // source structure
            // =======================
            // | Integer type
            // | Integer ntype
            // | String notice.getSource()
            // | String notice.getDestination()
            // | Integer ((TransitionEvent) notice).getPrevious()
            // | Integer ((TransitionEvent) notice).getCurrent()
            // =======================
            //
            // SipMessage
            // source structure
            // =======================
            // | Integer type
            // | Integer bytes.length
            // | Byte array for SIP message
            // | String sipMessage.getCredentials().getFlowToken()
            // =======================
            ParcelableMessage result = new ParcelableMessage();
            // A fresh instance starts at type 0. The first int overwrites that and picks the
            // branch below.
            result.type = source.readInt();
            switch (result.type) {
            case 0:
                int ntype = source.readInt();
                String from = source.readString();
                String to = source.readString();
                switch (ntype) {
                case 2:
                    int regStat = source.readInt();
                    result.notice = new RegistrationEvent(from, to, regStat);
                    break;
                case 3:
                    int previous = source.readInt();
                    int current = source.readInt();
                    result.notice = new TransitionEvent(from, to,
                            previous, current);
                    break;
                // An unknown sub-type reads no ints, leaving notice null with the parcel
                // positioned just after the two strings.
                default:
                    Logger.warn("ParcelableMessage", "unexpected message type. "
                            + "type=[" + result.type + "]");
                }
                break;
            case 1:
                int length = source.readInt();
                // Rejects a negative length, or one longer than the remaining data, before
                // allocating. For example, a length of 4096 with 300 bytes left throws
                // IllegalArgumentException.
                if (length < 0 || length > source.dataAvail()) {
                    throw new IllegalArgumentException(
                            "invalid SIP message length. length=[" + length + "]");
                }
                byte[] bytes = new byte[length];
                source.readByteArray(bytes);
                // The token is read before parsing, so the parcel is fully past this record even
                // when parsing fails.
                String token = source.readString();
                try {
                    // A parse failure is only logged, and sipMessage keeps its null value.
                    result.sipMessage = SipParser.parse(bytes);
                } catch (Exception e) {
                    Logger.error("ParcelableMessage",
                            "failed to parse SIP message", e);
                }
                if (token != null) {
                    // Attaches the sender's flow token as the message credentials. writeToParcel
                    // does not forward the token again from credentials of this kind.
                    result.sipMessage.setCredentials(new SenderAddress(token));
                }
                break;
            // An unknown top-level type reads no further fields and returns an object with neither
            // payload set.
            default:
                break;
            }
            return result;
        }

        /**
         * Constructs an array of ParcelableMessage objects.
         * @param size The length of the returned array.
         * @return An array of length 'size' containing instances of this class.
         */
        @Override
        public ParcelableMessage[] newArray(int size) {
            return new ParcelableMessage[size];
        }

    };

    /**
     * A minimal ConnectorId holding only a flow token. createFromParcel attaches it as the
     * credentials of received SIP messages.
     */
    private static class SenderAddress implements ConnectorId {

        private String flowToken;

        private SenderAddress(String flowToken) {
            this.flowToken = flowToken;
        }

        @Override
        public String getFlowToken() {
            return flowToken;
        }
    }
}
