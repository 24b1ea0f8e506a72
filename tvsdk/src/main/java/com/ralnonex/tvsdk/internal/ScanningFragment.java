/*
 * Shows the captured selfie and the front ID image side by side while a scanning bar animates over
 * them; the activity's face comparison step displays it while that request runs. It reads the
 * session and configuration fields inherited from BaseFragment. setupView uses the views that
 * bindingView looks up, so it must run after bindingView.
 */
package com.ralnonex.tvsdk.internal;

import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.TVSDKUtil;

public class ScanningFragment extends BaseFragment {

    private ImageView ivSelfie;
    private ImageView ivIdCard;
    private ConstraintLayout groupImage;
    private LinearLayout scanningRange;
    private ImageView ivScanningBar;


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_scanning;
    }

    @Override
    protected void bindingView(View root) {
        ivSelfie = root.findViewById(R.id.iv_selfie);
        ivIdCard = root.findViewById(R.id.iv_id_card);
        groupImage = root.findViewById(R.id.group_image);
        scanningRange = root.findViewById(R.id.scanning_range);
        ivScanningBar = root.findViewById(R.id.scanning_bar);
    }

    @Override
    protected void setupView() {

        // Clips the bitmap to the view's outline so the image follows the view's shape instead of
        // its rectangular bounds.
        ivSelfie.setClipToOutline(true);
        if (mSession.selfieImage != null) {
            // With no selfie in the session, the view keeps whatever the layout gives it.
            ivSelfie.setImageBitmap(TVSDKUtil.flipFacingBitmap(mSession.selfieImage));
        }

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the container's current constraints, so applying the set changes only the
        // ID card's ratio.
        constraintSet.clone(groupImage);
        // Horizontal cards get a 3:2 box, wider than tall, and any other orientation gets 2:3; the
        // "W," prefix makes ConstraintLayout compute the width from the height.
        if (mConfiguration.getCardType().getOrientation() == TVCardType.TVCardOrientation.HORIZONTAL) {
            constraintSet.setDimensionRatio(ivIdCard.getId(), "W, 3:2");
            constraintSet.applyTo(groupImage);
        } else {
            constraintSet.setDimensionRatio(ivIdCard.getId(), "W, 2:3");
            constraintSet.applyTo(groupImage);
        }
        groupImage.requestLayout();
        ivIdCard.setClipToOutline(true);
        // Unlike the selfie, the front ID image is set without a null check.
        ivIdCard.setImageBitmap(mSession.idImage);


        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scanning_anim);
        ivScanningBar.setVisibility(View.VISIBLE);
        ivScanningBar.startAnimation(animation);
    }
}
