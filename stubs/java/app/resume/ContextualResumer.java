// Stand-in for kotlin.coroutines.Continuation as the vendored coroutine starter names it
// (app.resume.ContextualResumer): resumeWith takes a value or a v5.Failures failure.
package app.resume;

public interface ContextualResumer<T> {
    /**
     * Only resumeWith is declared here; kotlin.coroutines.Continuation also has a context member.
     */
    void resumeWith(Object result);
}
