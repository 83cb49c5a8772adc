package breadcrumb;

import log.Logger;

import androidx.annotation.Nullable;

/**
 * Fallback that only logs that no breadcrumb handler could be registered.
 */
public class BreadcrumbFallbackHandler implements BreadcrumbHandler {

  /**
   * The event, null included, is ignored; every call just logs the same line.
   */
  @Override
  public void registerHandler(@Nullable BreadcrumbEvent breadcrumbEvent) {
    Logger.getInstance().debug("Could not register handler for breadcrumbs events.");
  }

}
