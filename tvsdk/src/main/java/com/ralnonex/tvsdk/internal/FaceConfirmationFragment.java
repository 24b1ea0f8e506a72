/*
 * Shows the last captured selfie and starts uploading every capture in the background as soon as
 * the view is set up. On confirm it waits for those uploads and may run a selfie sanity check on
 * the first uploaded image. It then fills the session and advances according to the configured
 * liveness mode. An UploadTaskGroup tracks the uploads: each one enters it, and its notify
 * callback runs after the uploads leave. isUploading stops a second round from starting while one
 * is running, and isUploadInBackground holds back advancing and error display until the user taps
 * confirm. Network callbacks post their UI work through mMainHandler.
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

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.apisdk.data.TVApiError;
import com.ralnonex.apisdk.data.TVCallback;
import com.ralnonex.apisdk.data.TVSelfieSanityResponse;
import com.ralnonex.apisdk.data.TVSyncImage;
import com.ralnonex.apisdk.data.TVUploadImageResponse;
import com.ralnonex.apisdk.data.TVVerifyLivenessResponse;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVLivenessResult;
import com.ralnonex.tvsdk.TVSDKConfiguration;
import com.ralnonex.tvsdk.TVSDKUtil;
import com.ralnonex.tvsdk.TVSanityResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FaceConfirmationFragment extends BaseDetectionFragment {

    /**
     * Captures with their labels; the last one is previewed and stored as the session selfie.
     */
    private List<TVSelfieImage> mListBitmap = new ArrayList<>();
    // the uploaded ids by the index of their image, whatever order the uploads finish in
    private Map<Integer, String> mListImageIds = new TreeMap<>();
    private TextView tvDescription;
    private ImageView ivSelfie;
    private Group groupConfirmActions;
    private LoadingProgressBar ivLoading;
    private ImageButton btnConfirm;
    private ImageButton btnTryAgain;
    private ImageButton btnTryAgainError;
    private RecyclerView mRvError;
    private Group groupErrors;
    /**
     * Bounds passed to TVSDKUtil.resize for each uploaded image.
     */
    private final int MAX_UPLOAD_WIDTH = 400;
    private final int MAX_UPLOAD_HEIGHT = 400;
    private UploadTaskGroup uploadGroup = new UploadTaskGroup();
    /**
     * Set while an upload round runs; handleUploadSuccess and handleUploadError clear it.
     */
    private boolean isUploading = false;
    /**
     * Stays true until confirm is tapped; while it is true, startNextStep returns at once and
     * upload errors are not shown.
     */
    private boolean isUploadInBackground = true;
    /**
     * Limits the sanity call to one per fragment; an error response also sets it, so a later pass
     * goes straight to handleUploadSuccess.
     */
    private boolean isCheckedSanity = false;
    private CameraSide mCameraSide = CameraSide.FRONT;

    @SuppressLint("ValidFragment")
    FaceConfirmationFragment(List<TVSelfieImage> listBitmap) {
        mListBitmap = listBitmap;
    }

    public FaceConfirmationFragment() {
        // Required empty public constructor
    }

    public void setCameraSide(CameraSide side) {
        mCameraSide = side;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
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

        // With no captures nothing is previewed, no buttons are wired and no upload starts.
        if (this.mListBitmap.size() == 0) return;

        ivSelfie.setImageBitmap(TVSDKUtil.flipFacingBitmap(this.mListBitmap.get(this.mListBitmap.size() - 1).getImage()));

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableCloseButton();
                btnConfirm.setEnabled(false);
                // From this point the next upload completion can advance the flow, and failures
                // become visible.
                isUploadInBackground = false;
                showLoading();
                // If the background round is still running, this returns at the isUploading check
                // and that round's notify callback carries on. If every id is already stored, it
                // goes straight to the sanity check or the next step.
                uploadImage();
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        // Uploading starts while the user is still looking at the preview, so the ids may be ready
        // when confirm is tapped.
        uploadImage();
    }

    private void verifySanity() {
        if (isCheckedSanity) {
            handleUploadSuccess();
            return;
        }
        mSession.selfieSanityBuilder = new TVSanityResult.Builder();
        // Only the image under key 0, the first capture, is checked.
        TVApi.getInstance().syncVerifySelfieSanity(TVSyncImage.createById(mListImageIds.get(0)), new TVCallback<TVSelfieSanityResponse>() {
            @Override
            public void onSuccess(TVSelfieSanityResponse data) {
                TVApiError error = data.getSanity().getError();
                if (error == null) {
                    mSession.selfieSanityBuilder.setGood(true);
                    mSession.selfieSanityBuilder.setScore(data.getSanity().getScore());
                } else {
                    mSession.selfieSanityBuilder.setError(error.getCode());
                    mSession.selfieSanityBuilder.setGood(false);
                    mSession.selfieSanityBuilder.setScore(data.getSanity().getScore());
                }
                isCheckedSanity = true;
                handleUploadSuccess();
            }

            @Override
            public void onError(final List<TVApiError> errors) {
                // Records the first error code with score 0, then shows every error; the flow does
                // not advance from this branch.
                mSession.selfieSanityBuilder.setError(errors.get(0).getCode());
                mSession.selfieSanityBuilder.setGood(false);
                mSession.selfieSanityBuilder.setScore(0.0f);
                isCheckedSanity = true;
                // The callback may arrive off the main thread, so view work is posted.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError(errors);
                    }
                });
            }
        });
    }

    private void showLoading() {
        groupConfirmActions.setVisibility(View.INVISIBLE);
        ivLoading.setVisibility(View.VISIBLE);
        tvDescription.setText(getString(R.string.uploading_selfie));
        groupErrors.setVisibility(View.INVISIBLE);
    }

    private void showError(List<TVApiError> errors) {
        groupConfirmActions.setVisibility(View.INVISIBLE);
        ivLoading.setVisibility(View.INVISIBLE);
        mRvError.setAdapter(new ErrorListAdapter(errors));
        groupErrors.setVisibility(View.VISIBLE);
    }

    private void uploadImage() {

        // Fewer ids than captures means some upload has not succeeded yet. With 3 captures and
        // only 2 ids a round starts; with 3 and 3 the else branch skips uploading.
        if (mListImageIds.size() < mListBitmap.size()) {
            if (isUploading) {
                return;
            }
            isUploading = true;
            // Each capture is uploaded again in a new round, and an id arriving for an index
            // already present replaces the old one in the map.
            for (int i = 0; i < mListBitmap.size(); i++) {
                uploadImage(i);
            }
            // once this round's uploads are done (entered above, so it waits for them)
            uploadGroup.notify(new Runnable() {
                @Override
                public void run() {
                    // The isEmpty guard keeps verifySanity from looking up key 0 when no id was
                    // stored, for example when each success arrived while the fragment was
                    // detached.
                    if (TrustVisionSDK.isEnableSelfieSanityCheck() && mConfiguration.isEnableSelfieSanityCheck() && !mListImageIds.isEmpty()) {
                        verifySanity();
                    } else {
                        handleUploadSuccess();
                    }
                }
            });
        } else {
            if (TrustVisionSDK.isEnableSelfieSanityCheck() && mConfiguration.isEnableSelfieSanityCheck()) {
                verifySanity();
            } else {
                startNextStep();
            }
        }

    }

    private void uploadImage(int index) {

        if (this.mListBitmap.size() == 0) return;

        // The upload enters the group before it starts, so the notify callback waits for it to
        // leave.
        uploadGroup.enter();
        Bitmap bm = TVSDKUtil.flipFacingBitmap(mListBitmap.get(index).getImage());
        Bitmap scaleBitmap = TVSDKUtil.resize(bm, MAX_UPLOAD_WIDTH, MAX_UPLOAD_HEIGHT);
        // The flipped copy is recycled here, so only scaleBitmap may be used from this point on.
        bm.recycle();
        Map<String, String> metadata = new HashMap<>();
        // The camera side is sent as upload metadata in its enum string form.
        metadata.put("camera", mCameraSide.toString());
        TVApiUtils.uploadImage(scaleBitmap,
                mListBitmap.get(index).getLabel(),
                metadata,
                new TVCallback<TVUploadImageResponse>() {

                    @Override
                    public void onSuccess(TVUploadImageResponse data) {
                        // The id is stored only while the fragment is attached, but the group is
                        // left in either case so notify is not held up.
                        if (isAdded()) {
                            mListImageIds.put(index, data.getImageId());
                        }
                        uploadGroup.leave();
                    }

                    @Override
                    public void onError(List<TVApiError> errors) {
                        // This callback does not leave the group itself; handleUploadError does
                        // that.
                        handleUploadError(errors);
                    }
                });
    }

    private void handleUploadSuccess() {

        // Posted because it touches views and is reached from network callbacks.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                isUploading = false;
                startNextStep();
                btnConfirm.setEnabled(true);
                enableCloseButton();
            }
        });


    }

    private void handleUploadError(final List<TVApiError> errors) {

        // Each failing upload cancels the group and then balances its own enter with leave.
        uploadGroup.cancel();
        uploadGroup.leave();

        // Clearing the flag lets a later confirm tap start a fresh round.
        isUploading = false;

        // A failure in the background round stays silent; ids are still missing, so the next
        // confirm uploads again.
        if (!isUploadInBackground) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    btnConfirm.setEnabled(true);
                    enableCloseButton();
                    showError(errors);
                }
            });
        }

    }

    /**
     * Keeps the map's iteration order; for the TreeMap of ids that is ascending capture index.
     */
    private List<TVSyncImage> mapFromId(Collection<String> ids) {
        List<TVSyncImage> images = new ArrayList<>();
        for (String id : ids) {
            images.add(TVSyncImage.createById(id));
        }
        return images;
    }

    private void startNextStep() {

        // A background round ends here; confirm triggers this step later.
        if (isUploadInBackground) {
            return;
        }

        // The selfie id is looked up with key size-1, so with 3 captures all uploaded it is the id
        // at index 2, matching the last bitmap.
        if (mConfiguration.hasLivenessStep()) {

            // PASSIVE sends every uploaded id to the liveness API and advances only on success,
            // copying the score and live flag into the session.
            if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.PASSIVE) {
                mSession.livenessBuilder = new TVLivenessResult.Builder();
                TVApi.getInstance().syncVerifyLiveness(mapFromId(mListImageIds.values()), null, new TVCallback<TVVerifyLivenessResponse>() {
                    @Override
                    public void onSuccess(final TVVerifyLivenessResponse data) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mSession.selfieImage = mListBitmap.get(mListBitmap.size() - 1).getImage();
                                mSession.selfieImageId = mListImageIds.get(mListImageIds.size() - 1);
                                mSession.livenessBuilder
                                        .setScore(data.getScore())
                                        .setLive(data.getIsLive());
                                tvActivity.doNext();
                            }
                        });
                    }

                    @Override
                    public void onError(final List<TVApiError> errors) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showError(errors);
                            }
                        });
                    }
                });

            } else if (mConfiguration.getLivenessMode() == TVSDKConfiguration.TVLivenessMode.HYBRID) {

                // HYBRID advances without creating or filling livenessBuilder.
                mSession.selfieImage = mListBitmap.get(mListBitmap.size() - 1).getImage();
                mSession.selfieImageId = mListImageIds.get(mListImageIds.size() - 1);
                tvActivity.doNext();

            } else {
                // Any other mode records a fixed score of 1.0 and live true without calling the
                // server.
                mSession.livenessBuilder = new TVLivenessResult.Builder();
                mSession.selfieImage = mListBitmap.get(mListBitmap.size() - 1).getImage();
                mSession.selfieImageId = mListImageIds.get(mListImageIds.size() - 1);
                mSession.livenessBuilder.setScore(1.0f).setLive(true);
                tvActivity.doNext();
            }

        } else {
            // Without a liveness step, only the selfie and its id are stored before advancing.
            mSession.selfieImage = mListBitmap.get(mListBitmap.size() - 1).getImage();
            mSession.selfieImageId = mListImageIds.get(mListImageIds.size() - 1);
            tvActivity.doNext();
        }
    }


}
