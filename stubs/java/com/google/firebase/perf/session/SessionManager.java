// Stand-in for Firebase Performance's SessionManager (firebase-perf is not served): the singleton
// the vendored perf component graph reads.
package com.google.firebase.perf.session;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }
}
