/*
 * Base activity for a multi-step wizard: subclasses supply the model through getWizardModel and
 * the finish action through onDoneBtnPressed. onCreate restores the model from saved state, loads
 * the page sequence through onPageTreeChanged and wires up the pager, step strip and previous
 * button. Page changes then flow through pageSelected into updateBottomBar, which sets the next
 * button's label and enabled state and hides the previous button on the first page.
 * onEditScreenAfterReview jumps back to a page, after which nextButtonClicked returns to the final
 * page instead of stepping forward.
 */
package com.solsalia.callrecordercore.wizardpager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import co.juliansuarez.libwizardpager.wizard.ui.StepPagerStrip;

import com.solsalia.callrecorder.R;

import java.util.List;

abstract public class AbstractWizardActivity extends FragmentActivity
		implements co.juliansuarez.libwizardpager.wizard.a.c, co.juliansuarez.libwizardpager.wizard.ui.d,
		co.juliansuarez.libwizardpager.wizard.ui.f {
    WizardPagerAdapter mPagerAdapter;
    private StepPagerStrip mStepPagerStrip;
    private Button mPrevButton;
    protected Button mNextButton;
    
    private boolean mEditingAfterReview;
    private co.juliansuarez.libwizardpager.wizard.a.a mWizardModel;
    private boolean mConsumePageSelectedEvent;
    protected  ViewPager mPager;
    List<co.juliansuarez.libwizardpager.wizard.a.e> mCurrentPageSequence;
    
    
    abstract protected void onDoneBtnPressed();
    abstract protected co.juliansuarez.libwizardpager.wizard.a.a getWizardModel();
    
    /**
     * Keeps the step strip in line with the pager. When onEditScreenAfterReview has set
     * mConsumePageSelectedEvent, that one call is swallowed so mEditingAfterReview stays true; any
     * other selection leaves review-editing mode and refreshes the bottom bar.
     */
    public void pageSelected(int mPageSelectedListener) {
		  mStepPagerStrip.setCurrentPage(mPageSelectedListener);
          if (mConsumePageSelectedEvent) {
              mConsumePageSelectedEvent = false;
              return;
          }

          mEditingAfterReview = false;
          updateBottomBar();
	} 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_activity);

        mWizardModel = getWizardModel();

        // The bundle that onSaveInstanceState stores under "model" is handed back to the model
        // here.
        if (savedInstanceState != null) {
            mWizardModel.a(savedInstanceState.getBundle("model"));
        }

        mWizardModel.a(this);

        mPagerAdapter = new WizardPagerAdapter(this, getSupportFragmentManager());
        
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mStepPagerStrip = (StepPagerStrip) findViewById(R.id.strip);
        mStepPagerStrip.setOnPageSelectedListener(new PageSelectedListener(this));
        
        mNextButton = (Button) findViewById(R.id.next_button);
        mPrevButton = (Button) findViewById(R.id.prev_button);

        mPrevButton.setOnClickListener(new PrevButtonListener(this));

        
        WizardPageChangeListener pageChangeListener = new WizardPageChangeListener(this);
        
        // mCurrentPageSequence is null until onPageTreeChanged runs, so this call must come before
        // updateBottomBar and setTitle, which both read it.
        onPageTreeChanged();
        updateBottomBar();
        setTitle(mCurrentPageSequence.get(0).c());

        //assign the page listener
        mPager.setOnPageChangeListener(pageChangeListener);
    }
    
    public void nextButtonClicked() {
		 // On the last index, for example index 3 of a 4-page sequence, the subclass's done action
		 // runs and the activity finishes. Otherwise the pager moves one page forward, or straight
		 // to the adapter's last page when editing after review.
		 if (mPager.getCurrentItem() == mCurrentPageSequence.size() - 1) {
             onDoneBtnPressed();
             finish();
         } else {
             if (mEditingAfterReview) {
            	 mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
             } else {
                 mPager.setCurrentItem(mPager.getCurrentItem() + 1);
             }
         }
	}
	
    @Override
    public void onPageDataChanged(co.juliansuarez.libwizardpager.wizard.a.e page) {
    	
    }

    @Override
    public co.juliansuarez.libwizardpager.wizard.a.e onGetPage(String key) {
        // Returns null while no model is set.
        return mWizardModel!= null ? mWizardModel.a(key) : null;
    }


    @Override
    public void onPageTreeChanged() {
        // Re-reads the page sequence, then updates the cut-off, the strip's page count and the
        // adapter so all agree on the new size before the bottom bar is redrawn.
        mCurrentPageSequence = mWizardModel.c();
        recalculateCutOffPage();
        mStepPagerStrip.setPageCount(mCurrentPageSequence.size());
        mPagerAdapter.notifyDataSetChanged();
        updateBottomBar();
    }

    private void updateBottomBar() {
        int position = mPager.getCurrentItem();
        // The last page shows "finish". Other pages show "review" while editing after review or
        // "next" otherwise, using the theme's medium text appearance resolved at run time, and
        // next is disabled only on the page equal to the adapter's cut-off.
        if (position == mCurrentPageSequence.size() - 1) {
            mNextButton.setText(R.string.finish);
        } else {
        	mNextButton.setText(mEditingAfterReview ? R.string.review : R.string.next);
        	mNextButton.setBackgroundResource(R.drawable.wizard_selectable_item_background);

        	TypedValue v = new TypedValue();
        	getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
        	mNextButton.setTextAppearance(this, v.resourceId);
        	
            mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout on the first page.
        mPrevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWizardModel.b(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", mWizardModel.b());
    }

    @Override
    public co.juliansuarez.libwizardpager.wizard.a.a onGetModel() {
        return mWizardModel;
    }

    @Override
    public void onEditScreenAfterReview(String key) {
        // Searches from the end and stops at the last page whose d() equals key. Setting
        // mConsumePageSelectedEvent first keeps the next pageSelected call from clearing review
        // mode; if no page matches, nothing changes.
        for (int i = mCurrentPageSequence.size() - 1; i >= 0; i--) {
            if (mCurrentPageSequence.get(i).d().equals(key)) {
                mConsumePageSelectedEvent = true;
                mEditingAfterReview = true;
                mPager.setCurrentItem(i);
                updateBottomBar();
                break;
            }
        }
    }

    /**
     * The cut-off is set to the sequence size, and the adapter is updated and true returned only
     * when its stored cut-off differs.
     */
    private boolean recalculateCutOffPage() {
        boolean ret = false;
    	int cutOff = mCurrentPageSequence.size();
        for (int i = 0; i < mCurrentPageSequence.size(); i++) {
            co.juliansuarez.libwizardpager.wizard.a.e page = mCurrentPageSequence.get(i);
        }

        if (mPagerAdapter.getCutOffPage() != cutOff) {
            mPagerAdapter.setCutOffPage(cutOff);
            ret = true;
        }
        return ret;
    }
}
