// Stand-in for Crashlytics' BreadcrumbSource as the vendored breadcrumb code names it
// (breadcrumb.BreadcrumbHandler): where a breadcrumb event handler is registered.
package breadcrumb;

import androidx.annotation.Nullable;

public interface BreadcrumbHandler {
    void registerHandler(@Nullable BreadcrumbEvent breadcrumbEvent);
}
