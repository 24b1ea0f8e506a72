package android.support.v4.app;

/**
 * Stand-in for the Android Support Library's Fragment (not served by Maven Central):
 * hands on to the platform's {@link android.app.Fragment}.
 */
public class Fragment extends android.app.Fragment {
}
