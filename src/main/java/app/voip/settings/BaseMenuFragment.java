package app.voip.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.altaria.android.ims.call.LifecycleCallbacksSupportFragment;

import util.CommonDialogFragment;
import util.CommonDialogFragment.CommonDialogFragmentListener;

/**
 * Base for menu screens. It is the listener for its own child dialog fragments and a MenuProvider
 * whose callbacks do nothing, so subclasses override only what they use.
 */
public abstract class BaseMenuFragment extends LifecycleCallbacksSupportFragment implements CommonDialogFragmentListener, MenuProvider
{
	/**
	 * Finds and returns the view identified by the specified {@code id}.
	 *
	 * @param id id of the view
	 * @return view identified by the specified {@code id}
	 */
	public final <T extends View> T findView(final int id)
	{
		// Valid only between onCreateView and onDestroyView, since requireView throws outside that
		// span. The cast to T is unchecked.
		return requireView().findViewById(id);
	}
	
	/**
	 * Returns if the host activity is finishing.
	 *
	 * @return {@code true} if the host activity is finishing
	 */
	public boolean isHostFinishing()
	{
		// Also throws IllegalStateException when the fragment is not attached to an activity.
		return requireActivity().isFinishing();
	}
	
	
	/* Common dialog listener */
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// set implementation of the callback implementation
		// that is used by dialog fragments created by this fragment.
		
		getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
			@Override
			public void onAttachFragment(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
				// Only CommonDialogFragment children get this fragment as listener; other children
				// are left alone.
				if (fragment instanceof CommonDialogFragment) {
					((CommonDialogFragment) fragment).setListener(BaseMenuFragment.this);
				}
			}
		});
	}
	
	@Override
	public void onDialogStart(int requestId, Dialog dialog, Bundle config, CommonDialogFragment dialogFragment)
	{
		// do nothing
	}
	
	@Override
	public Dialog createDialog(int requestId, Bundle config, CommonDialogFragment dialogFragment)
	{
		// No dialog is supplied here; subclasses that show dialogs override this.
		return null;
	}
	
	
	/* Menu provider */
	
	@Override
	public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
	{
	
	}
	
	@Override
	public void onPrepareMenu(@NonNull Menu menu)
	{
	
	}
	
	@Override
	public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
	{
		// False reports the item as unhandled, so other menu providers or the activity still
		// receive it.
		return false;
	}
	
}
