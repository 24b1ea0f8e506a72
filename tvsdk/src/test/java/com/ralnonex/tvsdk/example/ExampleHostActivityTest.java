/*
 * Runs the example host under Robolectric with the camera permission granted and one back-facing
 * camera registered. It then builds the SDK activity that the host started and checks that it
 * shows the ID detector for the card's front side. System.out is captured while the host runs, so
 * the test can check the printed transaction line and that nothing failed.
 */
package com.ralnonex.tvsdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.TextView;

import com.ralnonex.tvsdk.R;
import com.ralnonex.tvsdk.internal.IDDetectorFragment;
import com.ralnonex.tvsdk.internal.TrustVisionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the start: the example host activity, then the SDK's screen that it opens on the phone's back camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostActivityTest {
    @Test
    public void hostStartsIdCapturingOnTheFrontSideScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the camera is a device: Robolectric's camera shadows stand in for the phone's back camera
        CameraCharacteristics backCamera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(backCamera))
                .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registered under id "0" in the shadow camera manager, so the SDK can find a back camera.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", backCamera);

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each println lands in the buffer at once.
        System.setOut(new PrintStream(printed, true));
        TrustVisionActivity sdk;
        try {
            ExampleHostActivity host = Robolectric.setupActivity(ExampleHostActivity.class);
            // getNextStartedActivity gives the intent the host started; setup runs the SDK
            // activity through create, start and resume.
            sdk = Robolectric.buildActivity(TrustVisionActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            // Runs the main-thread work that is still posted, so the first screen's fragment is in
            // place before the checks.
            ShadowLooper.idleMainLooper();
        } finally {
            // Restored in finally, so the console comes back even on failure, and the captured
            // text is echoed so it stays visible.
            System.setOut(console);
            System.out.print(printed);
        }

        Object screen = sdk.getFragmentManager().findFragmentById(R.id.frame_layout);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        assertTrue(printed.toString().contains("Transaction: "));
        // The captured output is the failure message, so a failed step shows what was printed.
        assertFalse(printed.toString(), printed.toString().contains("failed"));
        assertFalse(sdk.isFinishing());
        assertEquals(IDDetectorFragment.class, screen.getClass());
        // The card-side label must show the front-side text.
        assertEquals(app.getString(R.string.id_detector_txt_front_side),
                ((TextView) sdk.findViewById(R.id.tv_card_side)).getText().toString());
    }
}
