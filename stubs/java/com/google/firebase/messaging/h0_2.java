// Stand-in for firebase-messaging's obfuscated proto encoder entry (h0_2.a = encode), which the
// served firebase-messaging 22.0.0 does not hold. It writes Message2 as protobuf: field 1
// (length-delimited) holds the metadata, which carries no fields; no metadata gives no bytes.
package com.google.firebase.messaging;

import app.proto.Message2;

public final class h0_2 {
    private h0_2() {
    }

    public static byte[] a(Message2 message) {
        return message.getMetadata() == null ? new byte[0] : new byte[] {(1 << 3) | 2, 0};
    }
}
