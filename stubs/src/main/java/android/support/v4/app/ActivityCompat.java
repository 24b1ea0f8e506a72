package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Android Support Library's ActivityCompat: hands on to the platform's permission calls.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
