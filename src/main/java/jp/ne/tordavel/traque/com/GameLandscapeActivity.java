/*
 * Runs the game activity and sets mPortrait to false after the inherited onCreate.
 */
package jp.ne.tordavel.traque.com;

import android.os.Bundle;

public class GameLandscapeActivity extends GameActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPortrait = false;
    }
}
