/*
 * Confirmation screen for captured selfie frames. It shows the newest frame. Confirm shows a
 * loader, copies every frame's bitmap into the session and advances the flow through the activity.
 * Either try-again button sends a back press to the activity, returning to the previous step. The
 * frame list comes from the package constructor. With the public no-argument constructor the list
 * stays empty, setup stops early and no button is wired.
 */
package com.ralnonex.tvsdk.internal;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceConfirmationFragment extends BaseDetectionFragment {
    private ImageView ivSelfie;
    private TextView tvDescription;
    private Group groupConfirmActions;
    private LoadingProgressBar ivLoading;
    private ImageButton btnConfirm;
    private ImageButton btnTryAgain;
    private ImageButton btnTryAgainError;
    private RecyclerView mRvError;

    /**
     * Starts as an empty list, so setupView's size check works without a null check when the
     * no-argument constructor is used.
     */
    private List<TVImage> mListBitmap = new ArrayList<>();
    private Group groupErrors;

    /**
     * The list is kept only in a field, not in the fragment's arguments. If the system recreates
     * the fragment through the no-argument constructor, the list is empty.
     */
    @SuppressLint("ValidFragment")
    FaceConfirmationFragment(List<TVImage> listBitmap) {
        mListBitmap = listBitmap;
    }

    public FaceConfirmationFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_confirmation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_face_confirmation;
    }

    @Override
    protected void bindingView(View view) {
        ivSelfie = view.findViewById(R.id.iv_selfie);
        tvDescription = view.findViewById(R.id.tv_description);
        groupConfirmActions = view.findViewById(R.id.group_confirm_action);
        ivLoading = view.findViewById(R.id.progress_bar);
        btnConfirm = view.findViewById(R.id.ib_confirm);
        btnTryAgain = view.findViewById(R.id.ib_try_again);
        btnTryAgainError = view.findViewById(R.id.ib_try_again_error);
        mRvError = view.findViewById(R.id.rv_errors);
        mRvError.setLayoutManager(new LinearLayoutManager(getContext()));
        groupErrors = view.findViewById(R.id.group_error);
    }

    @Override
    protected void setupView() {
        // With no frames the method returns before any click listener is set.
        if (mListBitmap.size() == 0) return;
        // Shows the newest frame, for example index 2 when three frames were captured.
        ivSelfie.setImageBitmap(TVSDKUtil.flipFacingBitmap(mListBitmap.get(mListBitmap.size() - 1).getImage()));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader is shown before advancing, and showLoading hides the confirm actions,
                // so confirm can't be tapped again.
                showLoading();
                startNextStep();
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both try-again buttons leave this screen the same way, through the activity's
                // back handling.
                tvActivity.onBackPressed();
            }
        });

        btnTryAgainError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvActivity.onBackPressed();
            }
        });

        mRvError.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void showLoading() {
        // INVISIBLE keeps the hidden views' layout space, so the screen doesn't shift.
        groupConfirmActions.setVisibility(View.INVISIBLE);
        ivLoading.setVisibility(View.VISIBLE);
        groupErrors.setVisibility(View.INVISIBLE);
    }

    private void startNextStep() {
        // Unwraps each TVImage into its bitmap, keeping capture order.
        List<Bitmap> listBitmap = new ArrayList<>();
        for (TVImage TVImage : mListBitmap) {
            listBitmap.add(TVImage.getImage());
        }

        mSession.selfieImages = listBitmap;
        tvActivity.doNext();
    }
}
