/*
 * Fragment that hosts common dialogs: each CommonDialogFragment attached as its child gets this
 * fragment as its listener. Both listener callbacks have empty bodies apart from createDialog
 * returning null, so this class builds no dialog itself.
 */
package app.voip.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import util.CommonDialogFragment;
import util.CommonDialogFragment.CommonDialogFragmentListener;

public class DialogHostFragment extends Fragment implements CommonDialogFragmentListener
{
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Registering in onAttach puts the hook in place before child dialogs attach, which is
		// what links each dialog back to this fragment.
		getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener()
		{
			@Override
			public void onAttachFragment(@NonNull FragmentManager fm, @NonNull Fragment f)
			{
				if (f instanceof CommonDialogFragment)
				{
					((CommonDialogFragment)f).setListener(DialogHostFragment.this);
				}
			}
		});
	}
	
	@Override
	public void onDialogStart(int requestCode, Dialog dialog, Bundle config, CommonDialogFragment dialogFragment)
	{
	
	}
	
	@Override
	public Dialog createDialog(int requestCode, Bundle config, CommonDialogFragment dialogFragment)
	{
		return null;
	}
	
}
