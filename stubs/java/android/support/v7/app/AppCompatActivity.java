// Stand-in for the support library's AppCompatActivity, which Maven Central does not serve:
// MainActivity uses only what android.app.Activity already has.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty; the library's class extends FragmentActivity instead.
 */
public class AppCompatActivity extends Activity {
}
