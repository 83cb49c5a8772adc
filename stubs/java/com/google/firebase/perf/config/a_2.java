// Stand-in for Firebase Performance's ConfigResolver under its obfuscated name (a_2, static g() =
// getInstance()); firebase-perf is not served. The vendored perf component graph reads it.
package com.google.firebase.perf.config;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 g() {
        return INSTANCE;
    }
}
