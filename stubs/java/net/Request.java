// Stand-in for OkHttp's Request as the vendored network metrics name it (net.Request); the
// metrics wrapper only passes it on.
package net;

public class Request {
}
