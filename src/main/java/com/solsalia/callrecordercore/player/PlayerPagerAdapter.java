/*
 * Supplies the player's three pages to a ViewPager and keeps a reference to each page fragment as
 * it is instantiated, so the activity can reach them. instantiateItem hands the shared recording
 * to the comment and bookmarks pages. It does so whether the fragment is new from getItem or
 * restored by the fragment manager. The refresh methods forward to the bookmarks page and do
 * nothing until that page exists.
 */
package com.solsalia.callrecordercore.player;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.RecordingEntry;

import ui.Contacts;

/**
 * The player's pages: 0 details (photo, native ad), 1 comment, 2 bookmarks.
 */
public class PlayerPagerAdapter extends FragmentPagerAdapter {
    /**
     * The array's length sets the page count, and its order must match the positions in getItem.
     */
    private static final int[] TITLES = {R.string.player_details, R.string.comment, R.string.bookmarks};

    private final Activity activity;
    private final RecordingEntry recording;
    /**
     * These stay null until their page is instantiated, hence the null checks below.
     */
    public PlayerDetailsFragment detailsFragment;
    public Contacts contactsFragment;
    public PlayerController bookmarksFragment;

    public PlayerPagerAdapter(FragmentManager fm, Activity activity, RecordingEntry recording) {
        // Only the visible page reaches the resumed state; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.recording = recording;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new PlayerDetailsFragment();
            case 1:
                return new Contacts();
            // Every position past 1 gives the bookmarks page; getCount keeps positions at 0 to 2.
            default:
                return new PlayerController();
        }
    }

    /**
     * Also reached for pages the fragment manager restored, so the fields and the recording are
     * set either way.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);
        if (page instanceof PlayerDetailsFragment) {
            detailsFragment = (PlayerDetailsFragment) page;
        } else if (page instanceof Contacts) {
            contactsFragment = (Contacts) page;
            contactsFragment.showRecording(recording);
        } else {
            bookmarksFragment = (PlayerController) page;
            // false keeps selection mode off, which reloads the list if its view already exists.
            bookmarksFragment.setRecording(recording, false);
        }
        return page;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(TITLES[position]);
    }

    public Contacts getContacts() {
        return contactsFragment;
    }

    /**
     * After a bookmark insert (added true when a row was written) the list is reloaded with the new
     * bookmark marked.
     */
    public void refreshBookmarks(boolean added, int currentItem) {
        if (bookmarksFragment != null) {
            bookmarksFragment.refresh(added);
        }
    }

    /**
     * A page was selected: the bookmarks shown are reloaded, as the player may have added some.
     */
    public void refreshPages() {
        if (bookmarksFragment != null) {
            bookmarksFragment.refresh(false);
        }
    }
}
