// Stand-in for androidx.appcompat's AppCompatActivity, which Maven cannot resolve here (an AAR tree
// whose resources and R classes a plain Maven build cannot merge): a plain Activity, nothing more.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike androidx's AppCompatActivity, this plain Activity demands no Theme.AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
