package com.ralnonex.tvsdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.internal.IDDetectorFragment;
import com.ralnonex.tvsdk.internal.TrustVisionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the start: the example host activity, then the SDK's screen that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostActivityTest {
    @Test
    public void hostStartsIdCapturingOnTheFrontSideScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ExampleHostActivity host = Robolectric.setupActivity(ExampleHostActivity.class);

        TrustVisionActivity sdk = Robolectric.buildActivity(TrustVisionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        Object screen = sdk.getFragmentManager().findFragmentById(R.id.frame_layout);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        assertEquals(IDDetectorFragment.class, screen.getClass());
        assertEquals(app.getString(R.string.id_detector_txt_front_side),
                ((TextView) sdk.findViewById(R.id.tv_card_side)).getText().toString());
    }
}
