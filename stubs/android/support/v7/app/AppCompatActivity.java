// Stand-in for the support library's app-compat activity: a plain FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds nothing to FragmentActivity here, unlike the support library's class, which installs an
 * AppCompat delegate and action bar.
 */
public class AppCompatActivity extends FragmentActivity {
}
