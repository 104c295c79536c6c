/*
 * Supplies the intro pager with one inflated layout per page. It takes the layout ids from the
 * activity's IntroManager and lets that manager build the page object for each inflated view.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Adapter that provides page views to pager.
 *
 */
class IntroPagerAdapter extends PagerAdapter {

    AppCompatActivity activity = null;
    private LayoutInflater inflater;
    private List        pageIds;

    /**
     * The activity must be an IntroductionActivity. The id list is read once here, and later
     * getPageIds calls replace the manager's list, not this one.
     */
    public IntroPagerAdapter( AppCompatActivity activity)  {
        this.activity = activity;
        this.pageIds = ((IntroductionActivity)activity).introPages.getPageIds();
    }

    /**
     * Removes only the view; the page object stays stored in the manager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageIds.size();
    }

    /**
     * Inflates the layout without attaching it, hands the view to createPage, then adds it to the
     * container. The view itself serves as the key object, which isViewFromObject compares by
     * identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View page = inflater.inflate( ((Integer)pageIds.get( position )).intValue(), container, false);
        ((IntroductionActivity)activity).introPages.createPage(activity, page, position);
        container.addView(page);

        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
