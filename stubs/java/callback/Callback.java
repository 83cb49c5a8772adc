// Stand-in for kotlin.Function as the vendored function types name it (callback.Callback): the
// marker every FunctionN extends, R being the result type.
package callback;

public interface Callback<R> {
}
