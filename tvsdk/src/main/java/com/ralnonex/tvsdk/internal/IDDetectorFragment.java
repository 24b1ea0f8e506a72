/*
 * Runs the ID card capture screen: it binds the camera view, mask and buttons, then gets a card
 * image either from a back-camera capture or from the gallery and hands it to
 * IDDetectorConfirmFragment. A camera capture is rotated to match the screen orientation and
 * cropped to the area under the mask by scaling window coordinates into bitmap pixels. Both paths
 * go through openConfirmFragment, which resizes the image, labels it by card id and side, and adds
 * the confirm fragment. When tilt checking is active, the sensor listener gates the capture
 * button. A loading dialog shows from the capture tap until the confirm fragment is added.
 */
package com.ralnonex.tvsdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnonex.apisdk.TVApi;
import com.ralnonex.tvsdk.MaskView;
import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKUtil;

import java.io.IOException;
import java.util.List;

public class IDDetectorFragment extends BaseDetectionFragment {

    // Max upload size
    private final int MAX_UPLOAD_WIDTH = 1000;
    private final int MAX_UPLOAD_HEIGHT = 600;
    /**
     * Matches the gallery result in onActivityResult to the request started by openGallery.
     */
    private static int SELECT_IMAGE_REQUEST_CODE = 100;

    private ImageButton mCaptureButton;
    private ImageButton mGalleryButton;
    private TVSensorUtils mSensorUtil;
    /**
     * Selects the side prompt shown in setupView and the ".back" or ".front" suffix of the upload
     * label.
     */
    boolean isBackSide = false;
    private LoadingDialog mLoadingDialog;
    private TextView mIDError;
    private TextView mIDTypeText;
    private ImageView maskImageView;
    private MaskView maskView;
    private SoundPlayer mSoundPlayer;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_id_detector;
    }

    @Override
    protected void bindingView(View rootView) {
        // mCameraView is inherited from the base fragment and is configured later in setupView.
        mCameraView = rootView.findViewById(R.id.cameraView);
        mCaptureButton = rootView.findViewById(R.id.camera_button);
        mIDTypeText = rootView.findViewById(R.id.tv_card_side);
        maskView = rootView.findViewById(R.id.mask_view);
        maskImageView = maskView.getImageView();
        mIDError = rootView.findViewById(R.id.tv_id_card_error);

        mGalleryButton = rootView.findViewById(R.id.button_gallery);
        // The gallery button is hidden unless the configuration enables the photo picker.
        if (mConfiguration.isEnablePhotoGalleryPicker()) {
            mGalleryButton.setVisibility(View.VISIBLE);
        } else {
            mGalleryButton.setVisibility(View.GONE);
        }
    }

    private boolean isApplyZoomIssueFix() {
        // A null list gives false; a "*" entry matches every device, otherwise the current device
        // model must be listed.
        List<String> devices = TrustVisionSDK.zoomIssueDevices();
        if (devices != null) {
            if (devices.contains("*") || devices.contains(TVApi.getDeviceInfo().getDeviceModel())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setupView() {

        mSoundPlayer = new SoundPlayer(getActivity(), mConfiguration.getEnableSound());

        // Set the camera facing
        mCameraView.setCameraSide(CameraSide.BACK);
        mCameraView.setStretchToFill(true);

        // Apply zoom fix
        Log.d("FaceSDK", "Apply zoom issue fix");
        mCameraView.setCameraMode(0);
        mCameraView.setOnPreviewFrame(false);
        mCameraView.setCameraMaxBufferWidth(1920);
        mCameraView.setCameraMaxBufferHeight(1080);
        mCameraView.setImageFormat(ImageFormat.YUV_420_888);

        // mCameraListener is initialised where it is declared, so it is already set when this
        // runs.
        mCameraView.setBufferListener(mCameraListener);
        // Set the capture button
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show loading
                showLoading();
                // Disabled so a second tap cannot start another capture; the Runnable posted in
                // openConfirmFragment enables it again.
                mCaptureButton.setEnabled(false);
                // Capture a picture
                mCameraView.takePicture();
            }
        });

        mIDTypeText.setText(isBackSide ? getString(R.string.id_detector_txt_back_side) : getString(R.string.id_detector_txt_front_side));

        // Enable tilt checking when the sensor is available
        mSensorUtil = new TVSensorUtils(getActivity());
        // With tilt checking on, the button starts disabled and only the listener enables it, and
        // only while the device reports flat; otherwise the button is usable at once.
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

                    // Enable the capture button
                    mCaptureButton.setEnabled(isFlat);
                }
            });
        } else {
            mCaptureButton.setEnabled(true);
        }

        mGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TVCardType cardType = mConfiguration.getCardType();
        ConstraintLayout rootView = view.findViewById(R.id.root_constraint_layout);
        // The card orientation picks the mask layout, so a horizontal card gets the landscape
        // mask.
        if (cardType.getOrientation() == TVCardType.TVCardOrientation.HORIZONTAL) {
            maskView.updateConstraint(MaskView.ViewMode.LANDSCAPE, rootView);
        } else {
            maskView.updateConstraint(MaskView.ViewMode.PORTRAIT, rootView);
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
        // Frees the bitmap, the sensor listener and the sound player before the base class tears
        // down.
        if (mIdBitmap != null) {
            mIdBitmap.recycle();
            mIdBitmap = null;
        }
        mSensorUtil.release();
        mSoundPlayer.close();
        super.onDestroy();
    }

    private void showLoading() {
        // Each call replaces the stored dialog; hideLoading clears it, so a second hideLoading
        // does nothing.
        mLoadingDialog = LoadingDialog.show(getContext(), getString(R.string.hold_camera), null);
    }

    private void hideLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void openConfirmFragment(final Bitmap cropBitmap) {
        final IDDetectorConfirmFragment idDetectorConfirmFragment = new IDDetectorConfirmFragment();

        // For example, a card id of 3 on the front side gives the label "id_card.3.front".
        String cardLabel = "id_card." + mConfiguration.getCardType().getCardId() + (isBackSide ? ".back" : ".front");

        // The image is scaled within the 1000 by 600 bounds before it is wrapped with its label.
        idDetectorConfirmFragment.setCroppedIdCard(new TVSelfieImage(
                cardLabel,
                TVSDKUtil.resize(cropBitmap, MAX_UPLOAD_WIDTH, MAX_UPLOAD_HEIGHT)
        ));
        idDetectorConfirmFragment.setIsBackSide(isBackSide);

        // Update UI
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                addFragment(idDetectorConfirmFragment);
                mCaptureButton.setEnabled(true);
            }
        });
    }


    private final CameraViewEventListener mCameraListener = new CameraViewEventListener() {
        @Override
        public void onCameraError(String message) {
            showCameraError(message);
        }

        @Override
        public void onPreviewReady() {
            // Plays the card border prompt once the preview is ready.
            mSoundPlayer.doPlay(R.raw.id_border);
        }

        @Override
        public void onBufferReady(Image cur) {

        }

        @Override
        public void onCapturedImage(Bitmap capture) {

            // w ends up as the width of the bitmap after any rotation, because a 90 or 270 degree
            // turn swaps width and height.
            int w = capture.getWidth();
            int h = capture.getHeight();

            // Rotate the capture so that it matches the device orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, a portrait capture is turned 270 degrees; for example, 1080 by
                // 1920 becomes 1920 by 1080 and w becomes 1920.
                if (w < h) {
                    w = capture.getHeight();

                    // Rotate 270 degree if the capture is portrait and the device orientation is landscape
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    capture = Bitmap.createBitmap(capture, 0, 0, capture.getWidth(), capture.getHeight(), matrix, true);
                }
            } else if (w > h) {
                w = capture.getHeight();

                // Rotate 90 degree if the capture is landscape and the device orientation is not landscape
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                capture = Bitmap.createBitmap(capture, 0, 0, capture.getWidth(), capture.getHeight(), matrix, true);
            }

            // Calculate rate
            int pw = mCameraView.getCameraSize().getWidth();
            int[] cameraViewLocation = new int[2];
            mCameraView.getLocationInWindow(cameraViewLocation);
            int[] maskLocation = new int[2];
            maskImageView.getLocationInWindow(maskLocation);
            // rate turns view pixels into bitmap pixels. For example, w = 1080 and a camera width
            // of 720 give 1.5, so a 600 by 380 mask at x = 60, 300 px below the camera view's top,
            // crops 900 by 570 from (90, 450). Only y is taken relative to the camera view; x uses
            // the mask's window position as is.
            double rate = (double) w / pw;
            Bitmap idBitmap = Bitmap.createBitmap(capture, (int) (maskLocation[0] * rate), (int) ((maskLocation[1] - cameraViewLocation[1]) * rate), (int) (maskImageView.getWidth() * rate), (int) (maskImageView.getHeight() * rate));
            openConfirmFragment(idBitmap);

        }


    };

    /**
     * Recycled and cleared in onDestroy.
     */
    private Bitmap mIdBitmap;

    private void openGallery() {
        // Asks any app that can supply an image through a chooser with an empty title.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ""), SELECT_IMAGE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery result with data is handled; any other result does nothing.
        if (requestCode == SELECT_IMAGE_REQUEST_CODE
                && resultCode == Activity.RESULT_OK
                && data != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                // A gallery image is passed whole, without the mask crop, and is only resized
                // inside openConfirmFragment.
                openConfirmFragment(bitmap);
            } catch (IOException e) {
                // On a read failure the error is logged and no confirm fragment opens.
                Log.e("FaceSDK", e.getMessage(), e);
            }
        }
    }
}
