/*
 * Builds the player's details page: the activity's artwork or a default contact icon, and, when
 * pro is off, a native ad that starts loading while the view is created. The ad container is made
 * visible only when the activity calls showNativeAd, and the ad is destroyed with the view.
 */
package com.solsalia.callrecordercore.player;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.CallSettings;

import ads.AdController;
import app.ads.AdFactory;
import app.errors.UnsupportedAdException;

import ui.ContactDefaults;
import ui.ShareListener;

/**
 * The player's first page: the contact photo and, once loaded, a native ad.
 */
public class PlayerDetailsFragment extends Fragment {
    private ViewGroup nativeAdContainer;
    private AdController nativeAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_details, container, false);
        ImageView imageView = view.findViewById(R.id.imageViewPlayer);
        // The activity must implement ShareListener, or this cast throws.
        Bitmap photo = ((ShareListener) requireActivity()).getArtwork();
        if (photo != null) {
            imageView.setImageBitmap(photo);
        } else {
            imageView.setImageResource(ContactDefaults.getDefaultIcon(requireContext()));
        }
        nativeAdContainer = view.findViewById(R.id.nativeAdContainer);
        if (!CallSettings.proFlag) {
            // The ad layout is attached to the container before the ad controller is made for that
            // container.
            inflater.inflate(AdFactory.getPlayerNativeAdsLayout(), nativeAdContainer, true);
            try {
                // The activity hears onNativeAdLoaded and calls showNativeAd
                nativeAd = AdFactory.createNativeAd(requireActivity(), nativeAdContainer);
                nativeAd.load();
            } catch (UnsupportedAdException e) {
                // With no ad made, onDestroyView has nothing to release.
                nativeAd = null;
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the field means a later onDestroyView, or one after a failed creation, skips
        // destroy.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroyView();
    }

    public void showNativeAd() {
        // Called before the view exists, this does nothing.
        if (nativeAdContainer != null) {
            nativeAdContainer.setVisibility(View.VISIBLE);
        }
    }
}
