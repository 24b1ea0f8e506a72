package android.support.v4.app;

/**
 * Stand-in for the Android Support Library's FragmentManager: hands on to the platform's
 * {@link android.app.FragmentManager}.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public int getBackStackEntryCount() {
        return manager.getBackStackEntryCount();
    }

    public void popBackStack() {
        manager.popBackStack();
    }

    public boolean popBackStackImmediate() {
        return manager.popBackStackImmediate();
    }
}
