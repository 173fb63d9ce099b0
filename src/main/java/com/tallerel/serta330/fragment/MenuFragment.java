/*
 * Fills the sliding menu with the page names from the menu_pages string array and, when a row is
 * picked, builds a fresh page fragment for it and hands that to MainActivity.switchContent.
 */
package com.tallerel.serta330.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tallerel.serta330.R;
import com.tallerel.serta330.activity.MainActivity;

/**
 * The sliding menu's list of pages: 0 Remote, 1 Settings, 2 Angle. MainActivity.goToFragment
 * calls onListItemClick with a null list and view.
 */
public class MenuFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.menu_pages)));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Stays null for any position outside 0 to 2, so such a click changes nothing; l, v and id
		// are never read, so a call that passes nulls acts the same as a tap.
		Fragment newContent = null;
		switch (position) {
		case 0:
			newContent = new RemoteFragment();
			break;
		case 1:
			newContent = new SettingsFragment();
			break;
		case 2:
			newContent = new AngleFragment();
			break;
		}
		if (newContent != null) {
			((MainActivity) getActivity()).switchContent(newContent);
		}
	}
}
