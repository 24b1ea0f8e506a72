/*
 * Base for every screen hosted by TrustVisionActivity. In onCreate it casts the host activity. In
 * onViewCreated it copies the activity's session, configuration and API call list into fields,
 * then calls the subclass hooks bindingView and setupView, then wires the close button. The
 * navigation helpers forward to the activity's fragment transactions and step advance. Subclasses
 * can rely on mSession and mConfiguration being set by the time setupView runs.
 */
package com.ralnonex.tvsdk.internal;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKConfiguration;

import java.util.List;

import okhttp3.Call;

abstract class BaseFragment extends Fragment {
    TrustVisionActivity tvActivity;
    TVSDKConfiguration mConfiguration;

    ImageButton closeButton;

    DetectionSession mSession;
    List<Call> mApiCalls;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        tvActivity = (TrustVisionActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.e("BaseFragment", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        mSession = tvActivity.getSession();
        mConfiguration = tvActivity.getConfiguration();
        // This is a reference to the activity's own list, so calls added through it are seen by
        // the activity too.
        mApiCalls = tvActivity.mApiCalls;

        // bindingView runs before setupView so that setupView can use the view fields it assigned.
        bindingView(view);
        setupView();

        // A layout without btn_close leaves closeButton null, which turns the listener and the
        // enable/disable helpers into no-ops.
        closeButton = view.findViewById(R.id.btn_close);
        setCloseButton();
    }

    void addFragment(Fragment fragment) {
        tvActivity.commitAddFragment(fragment);
    }

    void replaceFragment(Fragment fragment) {
        tvActivity.commitReplaceFragment(fragment);
    }

    void clearFragments() {
        tvActivity.clearFragments();
    }

    void moveToNextStep() {
        // doNext is posted to the UI thread, so moveToNextStep may be called from a network
        // callback thread.
        tvActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvActivity.doNext();
            }
        });

    }

    @LayoutRes
    protected abstract int getLayoutResId();

    protected abstract void bindingView(View view);

    protected abstract void setupView();

    private void setCloseButton() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvActivity.finish();
                }
            });
        }
    }

    protected void enableCloseButton() {
        if (closeButton != null) {
            closeButton.setEnabled(true);
            closeButton.setImageAlpha(0xff);
        }
    }

    protected void disableCloseButton() {
        if (closeButton != null) {
            closeButton.setEnabled(false);
            // An alpha of 0x82 (130 of 255) dims the icon to about half opacity while it is
            // disabled; enableCloseButton restores full 0xff.
            closeButton.setImageAlpha(0x82);
        }
    }

}
