// Stand-in for androidx Fragment (served only by Google's repository): finds the activity's fragments
// through the platform fragment manager.
package androidx.fragment.app;

public class FragmentManager {
    private final android.app.FragmentManager mFragmentManager;

    public FragmentManager(android.app.FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public Fragment findFragmentById(int id) {
        return (Fragment) mFragmentManager.findFragmentById(id);
    }
}
