/*
 * Robolectric tests of the start-up screens: the launcher and title screens choose which activity
 * to start from whether a save file exists, the build's debug flag and the screen orientation.
 * setUp resets a static debug field on Utils before each test, makeSave creates the save file that
 * switches both screens onto their saved-game paths, and click presses a view and returns the
 * intent it started, or null when nothing was started. Tests that need a save call makeSave before
 * building the activity, because setup() runs the activity's start-up with whatever files exist at
 * that moment.
 */
package jp.ne.tordavel.traque.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

import jp.ne.tordavel.traque.hack.R;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // debuggable is a private static field on Utils, so it is set through reflection with a
        // null target; being static, its value outlives a test, so each test restarts from false.
        Field debuggable = Utils.class.getDeclaredField("debuggable");
        debuggable.setAccessible(true);
        debuggable.setBoolean(null, false);
    }

    private void makeSave() throws Exception {
        // An empty file is enough for these tests; the assertion fails if save_0.dat already
        // existed, since createNewFile then returns false.
        assertTrue(new File(mContext.getFilesDir(), "save_0.dat").createNewFile());
    }

    private Intent click(TitleActivity title, int id) {
        title.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue and returns null if no
        // activity was started, which the dialog test relies on.
        return shadowOf(title).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheTitleWithoutASaveAndTheGameWithOne() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(TitleActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // The launcher is expected to finish itself in both branches, with or without a save.
        assertTrue(launcher.isFinishing());

        makeSave();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(GameActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void releaseBuildShowsTheVersionAndHidesDebugAndLoadWithoutASave() {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        assertEquals("TraqueHack 1.0", title.getTitle().toString());
        assertEquals(View.GONE, title.findViewById(R.id.debug_game).getVisibility());
        assertFalse(title.findViewById(R.id.load_game).isEnabled());
        title.test();

        Intent intent = click(title, R.id.new_game);
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("newGame", false));
        assertTrue(title.isFinishing());
    }

    @Test
    public void debuggableBuildMarksTheTitleAndStartsADebugGame() {
        // The debuggable flag is set on the package info before the activity is built, because the
        // title and the debug button are checked right after setup().
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        assertEquals("TraqueHack 1.0 DEBUG", title.getTitle().toString());
        assertEquals(View.VISIBLE, title.findViewById(R.id.debug_game).getVisibility());

        Intent intent = click(title, R.id.debug_game);
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("debugGame", false));
    }

    @Test
    public void newGameAsksFirstWhenASaveExistsAndLoadStartsTheGameWithoutExtras() throws Exception {
        makeSave();
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();

        // With a save present, new_game opens a confirmation dialog instead of starting an
        // activity, so click returns null.
        assertNull(click(title, R.id.new_game));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work queued by the button click before the test checks
        // what was started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(title).getNextStartedActivity());
        assertFalse(title.isFinishing());

        title.findViewById(R.id.new_game).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(title).getNextStartedActivity().getBooleanExtra("newGame", false));

        // A fresh title screen is built, since the previous one has already started a new game.
        title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        assertTrue(title.findViewById(R.id.load_game).isEnabled());
        Intent intent = click(title, R.id.load_game);
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        // Loading a game passes no extras at all, unlike the newGame and debugGame starts.
        assertNull(intent.getExtras());
    }

    @Test
    @Config(qualifiers = "land")
    public void newGameInLandscapeStartsTheLandscapeGame() {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        Intent intent = click(title, R.id.new_game);
        assertEquals(GameLandscapeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("newGame", false));
    }

    @Test
    public void rankingOpensTheRankingPageAndKeepsTheTitle() {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        Intent intent = click(title, R.id.ranking);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ranking-server.example/traque/ranking", intent.getDataString());
        // Ranking sends an ACTION_VIEW intent for a web page and, unlike the game buttons, leaves
        // the title running.
        assertFalse(title.isFinishing());
    }
}
