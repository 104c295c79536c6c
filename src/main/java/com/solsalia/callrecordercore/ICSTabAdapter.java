/*
 * Supplies the fragments and titles for the tabbed activity's pager, choosing between two layouts.
 * The constructor sets the shared static TabbedActivity.MenuButtonExistsFlag, and getItem,
 * getCount and getPageTitle all read it, so every page decision follows that one flag. With a menu
 * key there are two pages, Inbox and Saved. Without one, an Options page is put first, giving
 * three pages.
 */
package com.solsalia.callrecordercore;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewConfiguration;

class ICSTabAdapter extends FragmentPagerAdapter {

	public ICSTabAdapter(FragmentManager fm) {
		super(fm);
		
		// API 14 and later ask the device. API 11 to 13 are treated as having no menu key.
		if (14 <= Build.VERSION.SDK_INT) {
			try {
				// Uses the static activity reference as the context.
				TabbedActivity.MenuButtonExistsFlag = ViewConfiguration.get(TabbedActivity.tabbedActivityPtr).hasPermanentMenuKey();
			} catch (Exception e) {
				//just to make sure we won't crash in case OS have changed
				TabbedActivity.MenuButtonExistsFlag = true;
			}
		}
		else if (11 <= Build.VERSION.SDK_INT) {
			TabbedActivity.MenuButtonExistsFlag = false;
		}
		else {
			//assume OS prior to 3.0 has menu button
			TabbedActivity.MenuButtonExistsFlag = true;
		}
		
	}

	@Override
	public Fragment getItem(int position) {
		
		Fragment returnFragment = null;
		
		// With a menu key only positions 0 and 1 map to fragments; any other position returns
		// null.
		if (TabbedActivity.MenuButtonExistsFlag) {
			if (position == 0) {
				returnFragment = new InboxFragment();
			}
			else if (1 == position) {
				returnFragment = new ArchiveFragment();
			}
			
		}
		else {
			// Without a menu key, position 0 is Options, and every position above 1 gives
			// ArchiveFragment.
			if (position == 0) {
				returnFragment = new OptionsFragment();
			}
			else if (1 == position) {
				returnFragment = new InboxFragment();
			}
			else {
				returnFragment = new ArchiveFragment();
			}
		}
		
		return returnFragment;
	}

	@Override
	public int getCount() {
		// Must match the getItem and getPageTitle mappings: 2 pages with a menu key, 3 without.
		return (TabbedActivity.MenuButtonExistsFlag ? 2 : 3);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		
		CharSequence returnTitle = "";
		
		// Titles mirror getItem; an unmatched position in the two-page layout yields an empty
		// string.
		if (TabbedActivity.MenuButtonExistsFlag) {
			if (position == 0) {
				returnTitle = "Inbox";
			}
			else if (1 == position) {
				returnTitle = "Saved";
			}
			
		}
		else {
			if (position == 0) {
				returnTitle = "Options";
			}
			else if (1 == position) {
				returnTitle = "Inbox";
			}
			else {
				returnTitle = "Saved";
			}
		}
		
		return returnTitle;
	}

}
