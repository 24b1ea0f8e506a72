/*
 * Shows a back-camera preview with a card-shaped mask, takes a still when the button is pressed,
 * and passes the part of the picture under the mask to an IDDetectorConfirmFragment. bindingView
 * looks up the views, setupView configures the camera and the capture button, and onViewCreated
 * lays out the mask for the configured card orientation. A press shows a loading dialog and
 * disables the button. mCameraListener.onCapturedImage then rotates the still to the screen
 * orientation and crops it to the mask. Through mMainHandler it hides the dialog, adds the confirm
 * fragment and re-enables the button. When tilt checking is on and a sensor exists, the button is
 * enabled only while the device reports flat.
 */
package com.ralnonex.tvsdk.internal;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonex.tvsdk.MaskView;
import com.ralnonex.tvsdk.R;

public class IDDetectorFragment extends BaseDetectionFragment {
    private MaskView maskView;
    private ImageView maskImageView;
    private ImageButton mCaptureButton;
    private TextView mIDTypeText;
    private LoadingDialog mLoadingDialog;
    private TextView mIDError;
    private TVSensorUtils mSensorUtil;
    /**
     * Picks the side label set in setupView and is passed on to the confirm fragment, so it must
     * be set before the view is set up.
     */
    boolean isBackSide = false;
    private final CameraViewEventListener mCameraListener = new CameraViewEventListener() {
        @Override
        public void onCameraError(String error) {
            showCameraError(error);
        }

        @Override
        public void onPreviewReady() {
        }

        @Override
        public void onCapturedImage(final Bitmap bm) {
            int tmpImageWidth = bm.getWidth();
            int tmpImageHeight = bm.getHeight();
            Bitmap tmpBm = bm;
            // Turns the still so its long side matches the screen: a portrait still on a landscape
            // screen turns 270 degrees, and a landscape still on a portrait screen turns 90.
            // tmpImageWidth takes the old height because that becomes the width after a quarter
            // turn.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (tmpImageWidth < tmpImageHeight) {
                    tmpImageWidth = tmpBm.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    tmpBm = Bitmap.createBitmap(tmpBm, 0, 0, tmpBm.getWidth(), tmpBm.getHeight(), matrix, true);
                }
            } else {
                if (tmpImageWidth > tmpImageHeight) {
                    tmpImageWidth = tmpBm.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    tmpBm = Bitmap.createBitmap(tmpBm, 0, 0, tmpBm.getWidth(), tmpBm.getHeight(), matrix, true);
                }
            }
            int cameraViewWidth = mCameraView.getCameraSize().getWidth();
            int[] cameraViewLocation = new int[2];
            mCameraView.getLocationInWindow(cameraViewLocation);
            int[] maskImageViewLocation = new int[2];
            maskImageView.getLocationInWindow(maskImageViewLocation);
            // Scales view pixels to image pixels by width. Example: a 1080-wide image and a
            // 720-wide camera size give 1.5, so a 640 by 400 mask at window x 40, lying 300 px
            // below the camera view's top, becomes a crop at (60, 450) sized 960 by 600. The x
            // offset uses the mask's window position as is, while y is measured from the camera
            // view's top. The crop must fit inside the bitmap, or createBitmap throws
            // IllegalArgumentException.
            double scaleDiff = (double) tmpImageWidth / cameraViewWidth;
            Bitmap resultBitmap = Bitmap.createBitmap(tmpBm,
                    (int) (maskImageViewLocation[0] * scaleDiff),
                    (int) ((maskImageViewLocation[1] - cameraViewLocation[1]) * scaleDiff),
                    (int) (maskImageView.getWidth() * scaleDiff),
                    (int) (maskImageView.getHeight() * scaleDiff)
            );
            final IDDetectorConfirmFragment idDetectorConfirmFragment = new IDDetectorConfirmFragment();
            idDetectorConfirmFragment.setIdCardImage(resultBitmap);
            idDetectorConfirmFragment.setIsBackSide(isBackSide);
            // UI work from the capture callback goes through mMainHandler, and re-enabling the
            // button here ends the disabled state set on click.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    addFragment(idDetectorConfirmFragment);
                    mCaptureButton.setEnabled(true);
                }
            });
        }

        @Override
        public void onBufferReady(Image image) {
            // do nothing
        }
    };
    private Bitmap mIdBitmap;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_id_detector;
    }

    @Override
    protected void bindingView(View view) {
        mCameraView = view.findViewById(R.id.cameraView);
        mCaptureButton = view.findViewById(R.id.camera_button);
        mIDTypeText = view.findViewById(R.id.tv_card_side);
        maskView = view.findViewById(R.id.mask_view);
        maskImageView = maskView.getImageView();
        mIDError = view.findViewById(R.id.tv_id_card_error);
    }

    @Override
    protected void setupView() {
        mCameraView.setCameraSide(CameraSide.BACK);
        mCameraView.setStretchToFill(true);
        mCameraView.setHighQuality(true);
        mCameraView.setCameraMode(0);
        mCameraView.setOnPreviewFrame(false);
        mCameraView.setCameraMaxBufferWidth(1920);
        mCameraView.setCameraMaxBufferHeight(1080);
        mCameraView.setImageFormat(ImageFormat.YUV_420_888);
        mCameraView.setBufferListener(mCameraListener);
        // Disables the button while a capture is pending; onCapturedImage re-enables it.
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                mCaptureButton.setEnabled(false);
                mCameraView.takePicture();
            }
        });
        mIDTypeText.setText(isBackSide ? getString(R.string.id_detector_txt_back_side) : getString(R.string.id_detector_txt_front_side));

        // Inits accelerometer
        mSensorUtil = new TVSensorUtils(getActivity());
        // With tilt checking on, the button starts disabled and then follows each sensor report:
        // it is enabled only while flat, with the error text shown otherwise and cleared once
        // flat.
        if (mSensorUtil.isSensorAvailable() && mConfiguration.isEnableTiltChecking()) {
            mCaptureButton.setEnabled(false);
            mSensorUtil.setSensorListener(new TVSensorUtils.TVSensorUtilListener() {
                @Override
                public void onDeviceSensorChanged(boolean isFlat, boolean isVertical) {
                    if (!isFlat) {
                        mIDError.setText(R.string.phone_not_horizontal);
                    } else {
                        mIDError.setText("");
                    }
                    mCaptureButton.setEnabled(isFlat);
                }
            });
        } else {
            mCaptureButton.setEnabled(true);
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TVCardType cardType = mConfiguration.getCardType();

        ConstraintLayout rootLayout = view.findViewById(R.id.root_constraint_layout);

        // HORIZONTAL cards get the landscape mask layout and every other orientation gets the
        // portrait one, applied against the root ConstraintLayout.
        if (cardType.getOrientation() == TVCardType.TVCardOrientation.HORIZONTAL) {//landscape
            maskView.updateConstraint(MaskView.ViewMode.LANDSCAPE, rootLayout);
        } else {
            maskView.updateConstraint(MaskView.ViewMode.PORTRAIT, rootLayout);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCaptureButton.setVisibility(View.VISIBLE);
        maskImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Recycles the held bitmap and releases the sensor helper that setupView creates.
        if (mIdBitmap != null) {
            mIdBitmap.recycle();
            mIdBitmap = null;
        }
        mSensorUtil.release();
        super.onDestroy();
    }

    /**
     * Stores the dialog so hideLoading can dismiss it; hideLoading clears the field, so a second
     * call does nothing.
     */
    private void showLoading() {
        mLoadingDialog = LoadingDialog.show(getContext(), getString(R.string.hold_camera), null);
    }

    private void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
}
