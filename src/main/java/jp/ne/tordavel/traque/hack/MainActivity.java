package jp.ne.tordavel.traque.hack;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this superclass call; omitting it throws at launch.
        super.onCreate(savedInstanceState);
    }
}
