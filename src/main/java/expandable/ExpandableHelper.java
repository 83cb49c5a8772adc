/*
 * Holds the expanded flag and expanded-component id hint for a view that implements
 * ExpandableWidget, and saves and restores both through a Bundle. Restoring an expanded state
 * makes a parent CoordinatorLayout re-run behaviors that depend on the view.
 */
package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {

  /**
   * True if expanded, false otherwise.
   */
  private boolean expanded = false;

  /**
   * Id hint of the expanded component.
   */
  @IdRes
  private int expandedComponentIdHint = 0;

  /**
   * The attached expandable view.
   */
  @NonNull
  private final View view;

  public ExpandableHelper(ExpandableWidget expandable) {
    // The ExpandableWidget must also be a View, or this cast throws.
    this.view = (View) expandable;
  }

  public @IdRes int getExpandedComponentIdHint() {
    return expandedComponentIdHint;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void onRestoreState(@NonNull Bundle expandableState) {
    // Missing keys fall back to collapsed and a hint of 0, the same as the field defaults.
    expanded = expandableState.getBoolean("expanded", false);
    expandedComponentIdHint =
        expandableState.getInt("expandedComponentIdHint", 0);

    // Only an expanded state is announced; restoring a collapsed one notifies nothing.
    if (expanded) {
      this.notifyDependents();
    }
  }

  @NonNull
  public Bundle onSaveState() {
    Bundle expandableState = new Bundle();

    // These keys must match the ones read in onRestoreState.
    expandableState.putBoolean("expanded", expanded);
    expandableState.putInt("expandedComponentIdHint", expandedComponentIdHint);

    return expandableState;
  }

  public void setExpandedComponentIdHint(@IdRes int expandedComponentIdHint) {
    this.expandedComponentIdHint = expandedComponentIdHint;
  }

  private void notifyDependents() {
    ViewParent parent = view.getParent();

    // Views whose direct parent is not a CoordinatorLayout skip the notification.
    if (!(parent instanceof CoordinatorLayout)) return;

    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) parent;

    coordinatorLayout.dispatchDependentViewsChanged(view);
  }
}
