package android.support.v4.app;

/**
 * Stand-in for the Android Support Library's FragmentTransaction: hands on to the platform's
 * {@link android.app.FragmentTransaction}.
 */
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * The support library also takes view animations (android.R.anim); the platform transaction takes
     * only animators, so the stand-in shows fragments without a transition.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
