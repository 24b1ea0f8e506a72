/*
 * Shows a captured ID card image so the user can either accept it or retake it. The owner passes
 * in the bitmap and the card side through the two setters before the view is set up, because
 * loadCardImage reads idCardImage only once, during setupView. Confirming stores the bitmap in the
 * session's front or back slot, swaps the buttons for a progress bar whose text names the next
 * queued step, and then advances the flow. onViewCreated lays out the mask for a landscape or
 * portrait card, based on the configured card type.
 */
package com.ralnonex.tvsdk.internal;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonex.tvsdk.MaskView;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKConfiguration;

public class IDDetectorConfirmFragment extends BaseFragment {
    private MaskView maskView;
    private ImageView ivIDCard;
    private TextView tvDescription;
    private Group groupConfirmActions;
    private LoadingProgressBar progressBar;
    private ImageButton btnConfirm;
    private ImageButton btnTryAgain;

    /**
     * Bitmap shown for review and stored on confirm; if no bitmap was set before setup, the image
     * view shows nothing.
     */
    private Bitmap idCardImage;
    /**
     * Chooses the session slot that receives the bitmap: idBackImage when true, idImage otherwise.
     */
    private boolean isBackSide;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_id_detector_confirm;
    }

    @Override
    protected void bindingView(final View view) {
        maskView = view.findViewById(R.id.mask_view);
        ivIDCard = maskView.getImageView();
        tvDescription = view.findViewById(R.id.tv_description);
        groupConfirmActions = view.findViewById(R.id.group_confirm_action);
        progressBar = view.findViewById(R.id.progress_bar);
        btnConfirm = view.findViewById(R.id.ib_confirm);
        btnTryAgain = view.findViewById(R.id.ib_try_again);
    }

    @Override
    protected void setupView() {
        loadCardImage();
        tvDescription.setText(getString(R.string.id_detector_confirm_description));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm and close are both disabled before advancing, so a second tap cannot
                // store the image or call moveToNextStep twice.
                btnConfirm.setEnabled(false);
                disableCloseButton();
                showLoadingScreen();
                // Only one slot is written per confirm; the other side's image already in the
                // session is left as it was.
                if (isBackSide) {
                    mSession.idBackImage = idCardImage;
                } else {
                    mSession.idImage = idCardImage;
                }
                moveToNextStep();
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retaking goes through the activity's back handling, so the screen shown next is
                // whatever the back stack holds.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TVCardType cardType = mConfiguration.getCardType();
        ConstraintLayout rootView = view.findViewById(R.id.root_view);
        // Horizontal cards get the landscape mask; every other orientation falls back to portrait.
        if(cardType.getOrientation() == TVCardType.TVCardOrientation.HORIZONTAL){
            maskView.updateConstraint(MaskView.ViewMode.LANDSCAPE, rootView);
        } else {
            maskView.updateConstraint(MaskView.ViewMode.PORTRAIT, rootView);
        }
    }

    private void loadCardImage() {
        // setClipToOutline exists only from API 21, so on older devices the image is drawn
        // unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivIDCard.setClipToOutline(true);
        }

        ivIDCard.setImageBitmap(idCardImage);
    }

    private void showLoadingScreen() {
        // Hide confirm actions
        groupConfirmActions.setVisibility(View.INVISIBLE);
        // Show loading bar
        showProgressBar();
        // This fallback text stays when the queue is empty (peek returns null) or when the next
        // step is neither back-side nor selfie capture.
        int loadingTextResId = R.string.id_detector_loading_next_step_other;
        // peek only looks at the head of the queue, so the step is still there for moveToNextStep;
        // for example, a queued CAPTURE_SELFIE selects the selfie loading text.
        TVSDKConfiguration.TVStep nextStep = TVAppState.getInstance().mStepQueue.peek();
        if (nextStep != null) {
            switch (nextStep) {
                case CAPTURE_BACK_ID:
                    loadingTextResId = R.string.id_detector_loading_next_step_back_side;
                    break;
                case CAPTURE_SELFIE:
                    loadingTextResId = R.string.id_detector_loading_next_step_selfie;
                    break;
            }
        }
        tvDescription.setText(loadingTextResId);
    }

    public void setIdCardImage(Bitmap idCardImage) {
        this.idCardImage = idCardImage;
    }

    public void setIsBackSide(boolean isBackSide) {
        this.isBackSide = isBackSide;
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
