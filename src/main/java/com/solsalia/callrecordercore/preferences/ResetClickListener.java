/*
 * Resets both delayed-recording bars to their defaults while the dialog stays open. setupSeekBar
 * is rerun on the dialog layout for indices 0 and 1, which moves each bar and label and attaches a
 * fresh listener; then both default delays are stored.
 */
package com.solsalia.callrecordercore.preferences;

import android.view.View;

import com.solsalia.callrecordercore.ServiceUtil;

class ResetClickListener implements View.OnClickListener {
    final DelayDialogShowListener listener;

    ResetClickListener(DelayDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.fragment.setupSeekBar(listener.view,
                ServiceUtil.getDefaultDelay(listener.fragment.context, 0),
                0);

        listener.fragment.setupSeekBar(listener.view,
                ServiceUtil.getDefaultDelay(listener.fragment.context, 1),
                1);

        // setupSeekBar stores nothing itself, so the defaults are written here.
        ServiceUtil.setDelayCallPref(listener.fragment.context,
                0,
                ServiceUtil.getDefaultDelay(listener.fragment.context, 0));

        ServiceUtil.setDelayCallPref(listener.fragment.context,
                1,
                ServiceUtil.getDefaultDelay(listener.fragment.context, 1));
    }
}
