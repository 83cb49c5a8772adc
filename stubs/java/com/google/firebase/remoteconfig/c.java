// Stand-in for Firebase Remote Config's RemoteConfigComponent under its obfuscated name "c"
// (firebase-config is not served); the vendored perf component graph only names the type.
package com.google.firebase.remoteconfig;

public class c {
}
