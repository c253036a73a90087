// Stand-in for androidx AppCompat (served only by Google's repository): a plain Activity whose
// support fragment manager is the platform one, which also makes a layout's <fragment>s.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
