/*
 * Fills the sliding menu with five fixed entries and acts on a tap by its position. Each row is a
 * title and description map, which SimpleAdapter binds to text1 and text2 of menu_list_row.
 * Position 0 asks the hosting PowerLock activity to show a new MainFragment. Positions 1 and 2
 * open the settings or the gallery unless "secured" is set, in which case a locked-info dialog
 * appears. Positions 3 and 4 show the changelog and about dialogs.
 */
package de.altenor.powerlock.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.slidingmenu.lib.SlidingMenu;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.R;
import de.altenor.powerlock.changelog.ChangelogDialog;
import de.altenor.powerlock.dialogs.AboutDialogFragment;
import de.altenor.powerlock.dialogs.LockedInfoDialogFragment;
import de.altenor.powerlock.dialogs.MainFragment;
import de.altenor.powerlock.gallery.PowerLockGallery;

import java.util.ArrayList;
import java.util.HashMap;

public final class MenuFragment extends SherlockListFragment {
	
	/** The sliding menu of the activity that hosts this menu; PowerLock sets it. */
	public static SlidingMenu slidingMenu;
	
	/**
	 * Keys here must match the from array in onCreateView, or the row texts stay empty.
	 */
	private static HashMap createMenuItem(final String title, final String description) {
		final HashMap item = new HashMap();
		item.put("title", title);
		item.put("description", description);
		return item;
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not kept across configuration changes; it is rebuilt along with its
		// activity.
		setRetainInstance(false);
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.menu_list, container, false);
		final ArrayList data = new ArrayList();

		// The order of these adds fixes the positions that onListItemClick switches on; reordering
		// them changes what each row does.
		data.add(createMenuItem("PowerLock", getSherlockActivity().getString(R.string.lock_unlock_your_device)));
		data.add(createMenuItem(getSherlockActivity().getString(R.string.settings), getSherlockActivity().getString(R.string.menu_settings_summary)));
		data.add(createMenuItem(getSherlockActivity().getString(R.string.photo_gallery), getSherlockActivity().getString(R.string.show_all_saved_photos)));
		data.add(createMenuItem(getSherlockActivity().getString(R.string.changelog_full_title), getSherlockActivity().getString(R.string.changelog_title)));
		data.add(createMenuItem(getSherlockActivity().getString(R.string.license), getSherlockActivity().getString(R.string.show_license_information)));

		final String[] from = {"title", "description"};
		final int[] to = {R.id.text1, R.id.text2};

		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.menu_list_row, from, to);
		setListAdapter(adapter);

		return rootView;
	}
	
	@Override
	public final void onListItemClick(ListView list, View v, final int pos, final long id) {
		MainFragment f = null;
		Intent i = null;
		// At most one of f or i is set; the dialog cases show themselves here and leave both null.
		switch (pos) {
			case 0:
				f = new MainFragment();
				break;
			case 1:
				// While the device is secured, settings stay closed and only an info dialog is
				// shown.
				if (PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("secured", false)) {
					(new LockedInfoDialogFragment()).show(getSherlockActivity().getSupportFragmentManager(), "locked_info");
				} else {
					i = new Intent(getActivity(), GeneralPrefActivity.class);
				}
				break;
			case 2:
				if (PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("secured", false)) {
					(new LockedInfoDialogFragment()).show(getSherlockActivity().getSupportFragmentManager(), "locked_info");
				} else {
					i = new Intent(getActivity(), PowerLockGallery.class);
				}
				break;
			case 3:
				new ChangelogDialog( getSherlockActivity() ).buildDialog(true).show();
				break;
			case 4:
				(new AboutDialogFragment()).show(getSherlockActivity().getSupportFragmentManager(), "about_dlg");
		}
		
		if (f != null) {
			// The fragment is shown only when the host is a PowerLock activity; in any other host,
			// tapping the first entry does nothing.
			if (getActivity() != null && getActivity() instanceof PowerLock) {
				((PowerLock)getSherlockActivity()).showFragment(f);
			}
		} else if (i != null) {
			startActivity(i);
		}
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
