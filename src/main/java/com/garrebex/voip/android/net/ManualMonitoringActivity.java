/*
 * Shows the network monitor state in one status fragment placed in the activity's content
 * container. onCreate adds the fragment once. Each onStateChanged callback looks the fragment up
 * in that container and passes the state to showStatus, which sets the text, the text colour and
 * the progress bar visibility. The fragment's views must already exist when showStatus runs,
 * because it reads them through getView.
 */
package com.garrebex.voip.android.net;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altaria.android.ims.call.BaseFragmentActivity;
import com.altaria.android.ims.call.ImsTypeHolder;

public class ManualMonitoringActivity extends BaseFragmentActivity implements
		NetworkMonitor.StateListener {

	public static class StatusFragment extends Fragment {
		
		private View findViewById2(int id) {
			return getView().findViewById(id);
		}
		
		public void showStatus(NetworkMonitor.NetworkState state) {

			// Both views come from the layout inflated in onCreateView. Colours are kept as string
			// resources and converted with Color.parseColor, so each one must be a colour string
			// that parseColor accepts.
			TextView tv = (TextView) findViewById2(ImsTypeHolder.CallControlIds.statusTextViewId());
			ProgressBar pb = (ProgressBar) findViewById2(ImsTypeHolder.CallControlIds.progressBarId());
			// GOOD, BAD and UNKNOWN keep the progress bar visible, while EXPIRED and any other
			// state hide it. EXPIRED and the default case reuse the unknown colour.
			switch (state) {
			case GOOD:
				tv.setText(ImsTypeHolder.StringIds.statusGoodText());
				tv.setTextColor(Color.parseColor(getString(ImsTypeHolder.ColorIds.colorGood())));
				pb.setVisibility(View.VISIBLE);
				break;
			case BAD:
				tv.setText(ImsTypeHolder.StringIds.statusBadText());
				tv.setTextColor(Color.parseColor(getString(ImsTypeHolder.ColorIds.colorBad())));
				pb.setVisibility(View.VISIBLE);
				break;
			case UNKNOWN:
				tv.setText(ImsTypeHolder.StringIds.statusUnknownText());
				tv.setTextColor(Color.parseColor(getString(ImsTypeHolder.ColorIds.colorUnknown())));
				pb.setVisibility(View.VISIBLE);
				break;
			case EXPIRED:
				tv.setText(ImsTypeHolder.StringIds.statusExpiredText());
				tv.setTextColor(Color.parseColor(getString(ImsTypeHolder.ColorIds.colorUnknown())));
				pb.setVisibility(View.INVISIBLE);
				break;
			default:
				tv.setText(ImsTypeHolder.StringIds.statusDefaultText());
				tv.setTextColor(Color.parseColor(getString(ImsTypeHolder.ColorIds.colorUnknown())));
				pb.setVisibility(View.INVISIBLE);
				break;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(ImsTypeHolder.CallLayouts.statusLayout(), null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the fragment manager restores the earlier fragment itself, so adding a
		// new one here would put a second fragment in the container.
		if (savedInstanceState != null) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(android.R.id.content) == null) {
			StatusFragment frag = new StatusFragment();
			fm.beginTransaction().add(android.R.id.content, frag).commit();
		}
	}

	@Override
	public void onStateChanged(NetworkMonitor.NetworkState state) {
		FragmentManager fm = getSupportFragmentManager();
		// The cast relies on onCreate having placed a StatusFragment in the content container. If
		// the lookup returns null, for example before the add is committed, the update is skipped.
		StatusFragment frag = (StatusFragment) fm.findFragmentById(android.R.id.content);
		if (frag != null) {
			frag.showStatus(state);
		}
	}
}
