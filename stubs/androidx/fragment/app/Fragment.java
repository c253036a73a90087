// Stand-in for androidx Fragment (served only by Google's repository): the platform fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
