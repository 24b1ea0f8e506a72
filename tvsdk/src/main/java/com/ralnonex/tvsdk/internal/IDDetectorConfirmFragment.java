/*
 * Shows the cropped ID card for the user to confirm and runs a server chain on it: image upload,
 * then an optional ID sanity check, then optional tampering detection, each step started from the
 * success callback of the one before. The chain starts in the background as soon as the view is
 * set up. Pressing confirm switches the chain to foreground mode, so the chain's next completion,
 * even one already in flight, drives the UI. Three flags shared by the click handler and the
 * callbacks keep one chain running at a time and remember a finished one. Results are stored in
 * the shared session, and a failure opens the error screen.
 */
package com.ralnonex.tvsdk.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVIDSanityResponse;
import com.ralnonex.apisdk.data.TVIdTamperingResponse;
import com.ralnonex.apisdk.data.TVSyncCardInfoRequest;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.tvsdk.MaskView;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSanityResult;

import java.util.List;

public class IDDetectorConfirmFragment extends BaseFragment {

    private MaskView maskView;
    private ImageView ivIDCard;

    private Group groupConfirmActions;
    private LoadingProgressBar progressBar;
    private TextView tvDescription;
    private ImageButton btnConfirm;
    private ImageButton btnTryAgain;
    private TVSelfieImage croppedIdCard;
    /**
     * Selects which session fields receive the uploaded image and its id, and whether the
     * front-side shortcuts in the two checks apply.
     */
    private boolean isBackSide;

    /**
     * True from the start of an upload until the chain ends in success or error, so a second start
     * is ignored.
     */
    private boolean isUploading = false;
    /**
     * Stays true until confirm is pressed; while true, the end of the chain changes only the flags
     * and never touches the UI.
     */
    private boolean isUploadInBackground = true;
    /**
     * Set only when the whole chain succeeds and cleared by any error, so a later confirm either
     * moves on at once or retries from the upload.
     */
    private boolean isFinishUploading = false;

    /**
     * Bound to the main looper so that chain results can update views on the UI thread from
     * whatever thread runs the API callbacks.
     */
    private Handler mMainHandler;

    public IDDetectorConfirmFragment() {
        this.mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_id_detector_confirm;
    }

    @Override
    protected void bindingView(View view) {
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
                // From now on, the end of the chain enables the buttons again and either moves on
                // or shows errors.
                isUploadInBackground = false;
                btnConfirm.setEnabled(false);
                disableCloseButton();
                showLoadingScreen();
                // If a background chain is still running, this call returns at once and that
                // chain's result is used. If the chain has already finished, the fragment moves
                // straight to the next step.
                uploadCardImage();
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IDDetectorConfirmFragment.this.getActivity().onBackPressed();
            }
        });

        // Start uploading in the background before the user confirms
        uploadCardImage();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TVCardType cardType = mConfiguration.getCardType();
        ConstraintLayout rootView = view.findViewById(R.id.root_view);
        // The mask is laid out in landscape only for horizontal card types; every other
        // orientation uses portrait.
        if (cardType.getOrientation() == TVCardType.TVCardOrientation.HORIZONTAL) {
            maskView.updateConstraint(MaskView.ViewMode.LANDSCAPE, rootView);
        } else {
            maskView.updateConstraint(MaskView.ViewMode.PORTRAIT, rootView);
        }
    }

    private void uploadCardImage() {
        // A failed background run leaves this false, so confirm retries the whole chain.
        if (!isFinishUploading) {
            doUploadCardImage();
        } else {
            moveToNextStep();
        }
    }

    private void doUploadCardImage() {
        // Guards against the confirm click and the background start each launching an upload.
        if (isUploading) {
            return;
        }

        isUploading = true;
        TVApiUtils.uploadImage(croppedIdCard.getImage(), croppedIdCard.getLabel(), null,
                new TVCallback<TVUploadImageResponse>() {
                    @Override
                    public void onSuccess(TVUploadImageResponse data) {
                        Log.e("uploadCardImage", data.getImageId());

                        // The front and back results go into separate session fields, and the
                        // getImage1Id and getImage2Id methods later read these fields to build the
                        // check requests.
                        if (isBackSide) {
                            mSession.idBackImage = croppedIdCard.getImage();
                            mSession.idBackImageId = data.getImageId();
                        } else {
                            mSession.idImage = croppedIdCard.getImage();
                            mSession.idImageId = data.getImageId();
                        }

                        // The sanity check starts only after the image id has been stored, because
                        // it looks the image up by that id.
                        doSanityCheck();
                    }

                    @Override
                    public void onError(List<TVApiError> errors) {
                        handleUploadError(errors);
                    }
                });
    }

    /**
     * Returns the front id when one exists, otherwise the back id. For example, on the back-side
     * pass with both ids stored, this returns the front id.
     */
    private String getImage1Id() {
        if (mSession.idImageId != null) {
            return mSession.idImageId;
        } else {
            return mSession.idBackImageId;
        }
    }

    /**
     * Returns a second image only when both sides are uploaded, so a single-side run sends one
     * image.
     */
    private String getImage2Id() {
        if (mSession.idImageId != null && mSession.idBackImageId != null) {
            return mSession.idBackImageId;
        } else {
            return null;
        }
    }

    private void doSanityCheck() {
        // In two-side read mode with a card that needs its back side, skip the check on the front side.
        if (mConfiguration.getCardType().isRequireBackside()
                && mConfiguration.getActionMode() == TVSDKConfiguration.TVActionMode.READ_CARD_INFO_TWO_SIDE
                && !isBackSide) {
            handleUploadSuccess();
            return;
        }

        // The check runs only when both the SDK-wide switch and this configuration enable it;
        // otherwise the chain goes straight to tampering detection.
        if (TrustVisionSDK.isEnableIDSanityCheck() && mConfiguration.isEnableIDSanityCheck()) {
            // A fresh builder replaces any result from an earlier run, so a retry never mixes in
            // old values.
            mSession.idSanityBuilder = new TVSanityResult.Builder();

            TVSyncCardInfoRequest requestBody = new TVSyncCardInfoRequest();
            requestBody.setCardType(mConfiguration.getCardType().getCardId());
            requestBody.setImage1(TVSyncImage.createById(getImage1Id()));

            String imageId2 = getImage2Id();
            if (imageId2 != null) {
                requestBody.setImage2(TVSyncImage.createById(imageId2));
            }

            TVApi.getInstance().syncVerifyIDSanity(requestBody, new TVCallback<TVIDSanityResponse>() {
                @Override
                public void onSuccess(TVIDSanityResponse data) {
                    // A response can still carry an error inside the sanity result; that counts as
                    // not good, but the chain still goes on to tampering detection.
                    TVApiError error = data.getSanity().getError();
                    if (error == null) {
                        mSession.idSanityBuilder.setGood(true);
                        mSession.idSanityBuilder.setScore(data.getSanity().getScore());
                    } else {
                        mSession.idSanityBuilder.setError(error.getCode());
                        mSession.idSanityBuilder.setGood(false);
                        mSession.idSanityBuilder.setScore(data.getSanity().getScore());
                    }

                    doDetectIdTampering();
                }

                @Override
                public void onError(List<TVApiError> errors) {
                    // Reads the first error, so the failure list is expected to hold at least one
                    // entry.
                    mSession.idSanityBuilder.setError(errors.get(0).getCode());
                    mSession.idSanityBuilder.setGood(false);
                    mSession.idSanityBuilder.setScore(0);

                    // A failed request ends the chain here, and tampering detection is not run.
                    handleUploadError(errors);
                }
            });
        } else {
            doDetectIdTampering();
        }
    }

    private void doDetectIdTampering() {
        // In two-side read or full mode with a card that needs its back side, skip detection on the front side.
        if (mConfiguration.getCardType().isRequireBackside()
                && (mConfiguration.getActionMode() == TVSDKConfiguration.TVActionMode.READ_CARD_INFO_TWO_SIDE
                || mConfiguration.getActionMode() == TVSDKConfiguration.TVActionMode.FULL) && !isBackSide) {
            handleUploadSuccess();
            return;
        }

        if (TrustVisionSDK.isEnableDetectIdCardTampering() && mConfiguration.isEnableDetectIdCardTampering()) {
            mSession.idTamperingBuilder = new TVSanityResult.Builder();

            String imageId2 = getImage2Id();

            // The second image is sent as null when only one side has an id.
            TVSyncImage image2 = (imageId2 != null) ? TVSyncImage.createById(imageId2) : null;

            TVApi.getInstance().syncDetectIdTampering(TVSyncImage.createById(getImage1Id()), image2, new TVCallback<TVIdTamperingResponse>() {
                @Override
                public void onSuccess(TVIdTamperingResponse data) {
                    TVApiError error = data.getCardTampering().getError();
                    if (error == null) {
                        mSession.idTamperingBuilder.setGood(true);
                        mSession.idTamperingBuilder.setScore(data.getCardTampering().getScore());
                    } else {
                        // The tampering result stores the error message, whereas the sanity result
                        // stores the error code.
                        mSession.idTamperingBuilder.setError(error.getMessage());
                        mSession.idTamperingBuilder.setGood(false);
                        mSession.idTamperingBuilder.setScore(data.getCardTampering().getScore());
                    }

                    handleUploadSuccess();
                }

                @Override
                public void onError(List<TVApiError> errors) {
                    mSession.idTamperingBuilder.setError(errors.get(0).getMessage());
                    mSession.idTamperingBuilder.setGood(false);
                    mSession.idTamperingBuilder.setScore(0);

                    // As with the sanity check, a failed request ends the chain and reports the
                    // errors.
                    handleUploadError(errors);
                }
            });
        } else {
            handleUploadSuccess();
        }
    }

    private void handleUploadSuccess() {
        isUploading = false;
        // If confirm was not yet pressed, this flag lets the later click skip the chain and move
        // on directly.
        isFinishUploading = true;
        if (!isUploadInBackground) {
            // Posting to the main handler keeps the view changes and navigation on the UI thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnConfirm.setEnabled(true);
                    enableCloseButton();
                    moveToNextStep();
                }
            });
        }
    }

    private void handleUploadError(final List<TVApiError> errors) {
        isUploading = false;
        // Clearing this flag makes the next confirm start the upload again.
        isFinishUploading = false;
        if (!isUploadInBackground) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnConfirm.setEnabled(true);
                    enableCloseButton();
                    showErrorScreen(errors);
                }
            });
        }
    }

    private void showErrorScreen(List<TVApiError> error) {
        BaseFragment errorScreen = IDDetectorErrorFragment.getInstance(croppedIdCard.getImage(), error);
        // Pops the top back-stack entry before adding the error screen; the try-again button on
        // the error screen then goes back with onBackPressed.
        tvActivity.getSupportFragmentManager().popBackStack();
        addFragment(errorScreen);
    }

    private void loadCardImage() {
        ivIDCard.setClipToOutline(true);
        ivIDCard.setImageBitmap(croppedIdCard.getImage());
    }

    private void showLoadingScreen() {
        groupConfirmActions.setVisibility(View.INVISIBLE);
        showProgressBar();

        // The default text is used when the queue is empty or the next step has no text of its
        // own.
        int stringRes = R.string.id_detector_loading_next_step_other;
        TVAppState state = TVAppState.getInstance();
        // The code only peeks, so the queue is left unchanged for the navigation that follows.
        TVSDKConfiguration.TVStep nextStep = state.mStepQueue.peek();
        if (nextStep != null) {
            switch (nextStep) {
                case CAPTURE_BACK_ID:
                    stringRes = R.string.id_detector_loading_next_step_back_side;
                    break;
                case CAPTURE_SELFIE:
                    stringRes = R.string.id_detector_loading_next_step_selfie;
                    break;

                case READ_CARD_INFO:
                    TVSDKConfiguration configuration = TVAppState.getInstance().mConfiguration;
                    // In FULL mode, a card-reading step that comes next shows the selfie text; in
                    // the other modes it keeps the default text.
                    if (configuration.getActionMode() == TVSDKConfiguration.TVActionMode.FULL) {
                        stringRes = R.string.id_detector_loading_next_step_selfie;
                    }
                    break;

                default:
                    break;
            }
        }

        tvDescription.setText(stringRes);
    }

    /**
     * The card must be set before the view is set up, because setupView shows its bitmap and
     * uploads it.
     */
    void setCroppedIdCard(TVSelfieImage croppedIdCard) {
        this.croppedIdCard = croppedIdCard;
    }

    void setIsBackSide(boolean isBackSide) {
        this.isBackSide = isBackSide;
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
