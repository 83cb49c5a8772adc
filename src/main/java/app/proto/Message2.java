/*
 * Immutable message holding one Metadata value, which may be null, created through Builder.
 * getMetadata is marked with tag 1, and toByteArray returns whatever h0_2.a produces for this
 * message. DEFAULT is built with no metadata set.
 */
package app.proto;

import com.google.firebase.messaging.h0_2;

import encoding.Tag;

public final class Message2 {
    private static final Message2 DEFAULT = new Builder().build();
    private final Metadata metadata;

    Message2(Metadata metadata) {
        this.metadata = metadata;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Tag(tag = 1)
    public Metadata getMetadata() {
        return this.metadata;
    }

    public byte[] toByteArray() {
        return h0_2.a(this);
    }

    public static final class Builder {
        private Metadata metadata = null;

        Builder() {
        }

        public Builder setMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Message2 build() {
            return new Message2(this.metadata);
        }
    }
}
