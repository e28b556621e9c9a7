/*
 * Pager adapter that turns each entry of items into a fragment and tracks which page is current.
 * An entry that is a Class is instantiated through its no-argument constructor; any other entry is
 * built by the PageProvider, which is also handed every fragment to bind. Created fragments are
 * kept by position, so getCurrentFragment, getFragment and onQueryChanged only see pages the pager
 * has already requested. The constructor makes the adapter the pager's page-change listener:
 * selection updates currentPosition and notifies the provider, while scroll events go to the
 * optional scroll listener.
 */
package com.smart.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.tornero.ai.BaseFragmentPagerAdapter;
import com.smart.activity.fragment.BaseFragment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class TabFragmentAdapter  extends BaseFragmentPagerAdapter  implements ViewPager.OnPageChangeListener{
	
	private ViewPager viewPager;
	private PageProvider pageProvider;
	private PageScrollListener scrollListener;
	/**
	 * Filled by getItem, keyed by page position; may hold null when no fragment was produced for a
	 * position.
	 */
	private HashMap<Integer, BaseFragment> fragments;
	/**
	 * Either Class objects or entries the provider interprets; here only its size and each
	 * element's type are used.
	 */
	private ArrayList<?> items;

	/**
	 * Position selected before its fragment existed, or -1 when none is waiting.
	 */
	private int pendingPosition;
	
	public interface PageScrollListener {
		void onPageScrollStateChanged(int state);
		
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
	}
	
	public interface PageProvider {
		BaseFragment createFragment(int position);
		
		void bindFragment(BaseFragment fragment, int position);
		
		void onPageSelected(int position);
	}
	
	public TabFragmentAdapter(FragmentManager fm, ViewPager viewpager) {
		super(fm, System.currentTimeMillis());
		fragments = new HashMap<Integer, BaseFragment>();
		items = new ArrayList<Object>();
		pendingPosition = -1;
		
		fragments.clear();
		
		viewPager = viewpager;
		viewPager.setOnPageChangeListener(this);
	}
	
	/**
	 * Set by onPageSelected; after selectTab is asked for a nonzero page it stays -1 until the
	 * selection arrives.
	 */
	protected int currentPosition = 0;

	public int getCurrentPosition() {
		return currentPosition;
	}

	public int getPendingPosition() {
		return pendingPosition;
	}
	
	public void resetPendingPosition() {
		pendingPosition = -1;
	}

	/**
	 * Posted so it runs after the pager's pending work. A nonzero position resets currentPosition.
	 * The run goes through setCurrentItem unless the position is already the pager's current
	 * item, in which case it calls onPageSelected directly so the provider is still notified.
	 */
	public void selectTab(final int position) {
		if (position != 0)
			currentPosition = -1;
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				Log.i("fragment", "tab adapter" + position);
				if (viewPager.getCurrentItem() != position) {
					viewPager.setCurrentItem(position, false);
				}
				else {
					onPageSelected(position);
				}
			}
		});
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
	}
	
	/**
	 * Replaces the list by reference; getCount reads it directly, so the caller must tell the
	 * pager about changes.
	 */
	public void setItems(ArrayList<?> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (scrollListener != null)
			scrollListener.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (scrollListener != null)
			scrollListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int list_position) {
		currentPosition = list_position;
		resetPendingPosition();
		if (pageProvider != null)
			pageProvider.onPageSelected(list_position);
		
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			fragment.setEditMode(false);
		}
		else {
			pendingPosition = list_position;
		}
	}

	/**
	 * Called by the pager when it needs a fragment for a position. The Class cast is unchecked, so
	 * a class that is not a BaseFragment or has no public no-argument constructor ends in one of
	 * the caught exceptions; every exception is printed, nothing is stored, and null is returned.
	 */
	@Override
	public Fragment getItem(int item_position) {
		
		Log.i("fragment", items.get(item_position).toString());
		
		BaseFragment f = null;  
		try {
			if (items.get(item_position) instanceof Class<?>)
				f = ((Class<BaseFragment>) items.get(item_position)).getConstructor().newInstance();//创建对应的Fragment
			else {
				if (pageProvider != null)
					f = pageProvider.createFragment(item_position);
			}
			
			// The provider binds fragments from both sources and may receive null.
			if (pageProvider != null)
				pageProvider.bindFragment(f, item_position);
			fragments.put(item_position, f);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return f;
	}
	
	/**
	 * Sends the query to every fragment created so far, skipping nulls.
	 */
	public void onQueryChanged(String query){
		for(BaseFragment f:fragments.values()){
			if (f != null)
				f.onQueryChanged(query);
		}
	}
	
	public BaseFragment getCurrentFragment(){
		return fragments.get(currentPosition);
	}
	
	public BaseFragment getFragment(int position){
		return fragments.get(position);
	}

	public PageScrollListener getScrollListener() {
		return scrollListener;
	}

	public void setScrollListener(PageScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

}
