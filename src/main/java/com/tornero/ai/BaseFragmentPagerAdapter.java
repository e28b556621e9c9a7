package com.tornero.ai;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * A fragment pager whose pages are told apart from those of any other pager by the id given at
 * creation: the fragment manager keeps pages by item id, so a new adapter on the same screen
 * builds its own pages instead of finding the old ones. Subclasses create each page in
 * createFragment.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

	private final long baseId;

	public BaseFragmentPagerAdapter(FragmentManager fm, long baseId) {
		super(fm);
		this.baseId = baseId;
	}

	/** Creates the page at the given position. */
	public Fragment createFragment(int position) {
		return null;
	}

	@Override
	public Fragment getItem(int position) {
		return createFragment(position);
	}

	@Override
	public long getItemId(int position) {
		return baseId + position;
	}
}
