/*
 * Keeps two arrow views in step with the page the pager shows. When the primary page changes, the
 * left arrow is hidden on the first page and the right arrow on the last, using the count the
 * subclass supplies. Page views are removed from the pager on destroy, and no pager state is saved
 * or restored.
 */
package app.agc;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class NavigationPagerAdapter extends PagerAdapter{
    private View leftArrow;
    private View rightArrow;
    /**
     * Starts at -1 so the first setPrimaryItem call, for any page, counts as a change and sets
     * both arrows.
     */
    private int currentPosition = -1;
    
    @Override
    public abstract int getCount();

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position,
            @NonNull Object object) {
        // Arrows change only when the page differs and both arrow views are set, and
        // currentPosition is updated only then. Example: with getCount 3 and position 2, the left
        // arrow is shown and the right arrow is hidden.
        if (position != currentPosition) {
            if (leftArrow != null && rightArrow != null) {
                if (position <= 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }
                if (position >= (getCount() - 1)) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
                currentPosition = position;
            }
        }
        super.setPrimaryItem(container, position, object);
    }
    
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((ViewPager) container).removeView((View) object);
    }   
}
