// Stand-in for OkHttp's Callback as the vendored network metrics name it (http.Callback); the
// metrics wrapper only holds one.
package http;

public interface Callback {
}
