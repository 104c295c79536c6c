/*
 * A NavigationView that points the saved menu bundle at the context class's class loader before
 * letting NavigationView restore its state as usual. A null state skips that step but is still
 * passed to super.
 */
package com.solsalia.callrecordercore.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.navigation.NavigationView;

public class FixedNavigationView extends NavigationView {
    public FixedNavigationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected final void onRestoreInstanceState(Parcelable parcelable) {
        // The cast assumes the state came from NavigationView's own saving; any other Parcelable
        // type makes it throw ClassCastException.
        if (parcelable != null) {
            // Make sure the saved menu state is unparcelled with the app's class loader
            Bundle menuState = ((NavigationView.SavedState) parcelable).menuState;
            if (menuState != null) {
                menuState.setClassLoader(getContext().getClass().getClassLoader());
            }
        }
        super.onRestoreInstanceState(parcelable);
    }
}
