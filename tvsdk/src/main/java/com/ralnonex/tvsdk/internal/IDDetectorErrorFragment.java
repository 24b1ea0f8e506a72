/*
 * Shows the rejected ID card image above a list of API errors and offers a way back to try again.
 * The getInstance method stores the image and the error list on a new instance, which setupView
 * later uses to fill the image view and the list adapter. The mask is laid out as landscape or
 * portrait depending on the configured card orientation.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.tvsdk.MaskView;
import com.ralnonex.tvsdk.R;

import java.util.List;

public class IDDetectorErrorFragment extends BaseFragment {

    private List<TVApiError> errors;
    private Bitmap croppedIDCard;

    private RecyclerView rvErrors;
    private ImageView ivIDCard;
    private ImageButton ibTryAgain;
    private MaskView maskView;

    /**
     * Both values are stored by reference on the instance; setupView shows the bitmap as given and
     * hands the list to ErrorListAdapter.
     */
    static IDDetectorErrorFragment getInstance(Bitmap croppedImage, List<TVApiError> errors) {
        IDDetectorErrorFragment fragment = new IDDetectorErrorFragment();
        fragment.errors = errors;
        fragment.croppedIDCard = croppedImage;
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_id_detector_error;
    }

    @Override
    protected void bindingView(View view) {
        maskView = view.findViewById(R.id.mask_view);
        rvErrors = view.findViewById(R.id.rv_errors);
        ivIDCard = maskView.getImageView();
        ibTryAgain = view.findViewById(R.id.ib_try_again);
    }

    @Override
    protected void setupView() {
        loadCardImage();

        rvErrors.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each error in the list becomes one row, stacked vertically by the linear layout manager.
        rvErrors.setAdapter(new ErrorListAdapter(errors));

        ibTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back leaves this screen; the confirm fragment popped the top back-stack
                // entry before adding this one.
                tvActivity.onBackPressed();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TVCardType cardType = mConfiguration.getCardType();
        ConstraintLayout rootView = view.findViewById(R.id.root_view);
        // Only horizontal card types use the landscape mask; all other orientations fall back to
        // portrait.
        if (cardType.getOrientation() == TVCardType.TVCardOrientation.HORIZONTAL) {
            maskView.updateConstraint(MaskView.ViewMode.LANDSCAPE, rootView);
        } else {
            maskView.updateConstraint(MaskView.ViewMode.PORTRAIT, rootView);
        }
    }

    private void loadCardImage() {
        // Clipping to the outline makes the card image follow the shape of the mask's image view.
        ivIDCard.setClipToOutline(true);
        ivIDCard.setImageBitmap(croppedIDCard);
    }

}
