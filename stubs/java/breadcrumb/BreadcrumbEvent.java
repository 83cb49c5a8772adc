// Stand-in for Crashlytics' BreadcrumbHandler as the vendored breadcrumb code names it
// (breadcrumb.BreadcrumbEvent); the fallback source only receives one.
package breadcrumb;

/**
 * Empty here; Crashlytics' BreadcrumbHandler declares handleBreadcrumb(String).
 */
public interface BreadcrumbEvent {
}
