/*
 * Robolectric tests that drive GameActivity through intents, touches on the game view, direct move
 * and tick calls and dialog buttons, then check the map, the player, the magic status, the dialogs
 * and the activities started. The helpers build a fresh activity, clear a 5x5 area around the
 * player, address cells and monsters by offset from the player, and turn a cell offset into screen
 * coordinates for a touch. Every test shares mController and mGame, which each start call
 * replaces, so the helpers always act on the latest activity. Some checks read static GameActivity
 * state that the activity's setup writes: mDebugGame, mCellSize and getInstance.
 */
package jp.ne.tordavel.traque.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import jp.ne.tordavel.traque.hack.R;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Kept so a test can drive later lifecycle steps such as pause, stop and resume; each start
     * call overwrites it.
     */
    private ActivityController<GameActivity> mController;
    private GameActivity mGame;

    /**
     * Builds an activity of the given class and runs it to the resumed state. A non-null extra is
     * put on the intent as a boolean true under that key; null adds no extra.
     */
    private GameActivity start(Class<? extends GameActivity> type, String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        // The cast lets subclasses such as GameLandscapeActivity go through the same controller
        // type.
        mController = Robolectric.buildActivity((Class<GameActivity>) type, intent).setup();
        mGame = mController.get();
        return mGame;
    }

    /** A new game whose player stands in an empty 5x5 square with no monsters on the floor. */
    private GameActivity startCleared() {
        start(GameActivity.class, "newGame");
        // Emptying the monster list stops random monsters from moving into or attacking the
        // cleared area.
        mGame.mGroundMap.getMonsters().clear();
        // Offsets -2 to 2 on both axes give the 25 cells of the square centred on the player.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                GroundMap.Cell cell = at(x, y);
                cell.wallType = GroundMap.WALL_NONE;
                cell.objectType = GroundMap.OBJ_NONE;
                cell.treasureType = 0;
            }
        }
        return mGame;
    }

    /**
     * Rereads the player's gx and gy on every call, so after a move the same offsets point at
     * cells around the new position.
     */
    private GroundMap.Cell at(int dx, int dy) {
        return mGame.mGroundMap.getAt(mGame.mPlayer.gx + dx, mGame.mPlayer.gy + dy);
    }

    private Monster monsterAt(int dx, int dy, Monster.MonsterType type) {
        Monster monster = new Monster(mGame.mPlayer.gx + dx, mGame.mPlayer.gy + dy, type,
                mGame.mGroundMap, mGame.mPlayer);
        mGame.mGroundMap.addMonster(monster);
        return monster;
    }

    /** Touches the game view on the cell dx, dy from the player, for a tap or a long press. */
    private void touch(int dx, int dy, boolean longPress) {
        View view = mGame.findViewById(R.id.game_view);
        int size = GameActivity.mCellSize;
        // The player's cell is taken as centred in the view, so its left edge is width/2 - size/2.
        // Adding dx*size steps whole cells and size/2f reaches the centre of the target cell.
        // Example: width 720 and size 80 with dx 2 give 360 - 40 + 160 + 40 = 520. The halves of
        // width and size use integer division before the float addition.
        float x = view.getWidth() / 2 - size / 2 + dx * size + size / 2f;
        float y = view.getHeight() / 2 - size / 2 + dy * size + size / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the main looper past the long-press timeout lets the view's pending
            // long-press callback run before the up event arrives; the extra 100 ms is a margin.
            idle(ViewConfiguration.getLongPressTimeout() + 100);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        // Runs the tasks the touch posted, so any move or dialog it causes is done before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long millis) {
        // idleFor moves the paused looper's clock forward and runs every task that falls due,
        // which is how timed game ticks advance here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A tap on the player's own cell must open the command dialog; the helper asserts that before
     * returning it.
     */
    private MultiCommandDialog commands() {
        touch(0, 0, false);
        assertTrue(mGame.mCommandDialog.isShowing());
        return mGame.mCommandDialog;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newGameAndDebugGameStartOnTheEntryOfFloorOne() {
        start(GameActivity.class, "newGame");
        assertFalse(GameActivity.mDebugGame);
        assertEquals(1, mGame.mGroundMap.getLevel());
        assertEquals(GroundMap.WALL_NONE, at(0, 0).wallType);
        // A new game starts with the energy gauge at 100 and the stomach gauge at 80.
        assertEquals(100, ((GaugeView) mGame.findViewById(R.id.energy)).mCurrentValue);
        assertEquals(80, ((GaugeView) mGame.findViewById(R.id.stomach)).mCurrentValue);
        assertEquals("Floor 1", ((TextView) mGame.findViewById(R.id.level)).getText().toString());

        // The debugGame extra sets the static flag, and getInstance returns the activity built
        // last.
        start(GameActivity.class, "debugGame");
        assertTrue(GameActivity.mDebugGame);
        assertEquals(1, mGame.mGroundMap.getLevel());
        assertSame(mGame, GameActivity.getInstance());
    }

    @Test
    public void tapsMoveDigAndAttackAndLongPressOpensTheDirections() {
        startCleared();
        int gx = mGame.mPlayer.gx;
        // A tap two cells east and one south moves the player a single cell, and gx changes by
        // exactly one.
        touch(2, 1, false);
        assertEquals(gx + 1, mGame.mPlayer.gx);

        at(0, 1).wallType = GroundMap.WALL_DOOR;
        // Endurance 1 makes one dig enough to remove the door.
        at(0, 1).wallEndurance = 1;
        touch(0, 1, false);
        assertEquals(GroundMap.WALL_NONE, at(0, 1).wallType);

        Monster monster = monsterAt(-1, 0, Monster.MonsterType.SHLIME);
        // Endurance 100 leaves room for the attack's damage to be measured; the hit must remove
        // more than 2 and wake the sleeping monster.
        monster.endurance = 100;
        monster.sleep = true;
        touch(-1, 0, false);
        assertTrue(monster.endurance < 100 - 2);
        assertFalse(monster.sleep);

        int gy = mGame.mPlayer.gy;
        // A long press on the player's cell opens a DirectionDialog in place of the command
        // dialog, so mCommandDialog stays null. Pressing south increases gy, so south is positive
        // y.
        touch(0, 0, true);
        assertNull(mGame.mCommandDialog);
        Dialog directions = ShadowDialog.getLatestDialog();
        assertTrue(directions instanceof DirectionDialog);
        directions.findViewById(R.id.south).performClick();
        assertEquals(gy + 1, mGame.mPlayer.gy);
    }

    @Test
    public void stepsOpenChestsAndDrinkFromSpringsAndWaterVeins() {
        startCleared();
        at(1, 0).treasureType = Treasure.TreasureType.TORCH.ordinal();
        // After the step, at(0, 0) is the cell just entered, so the opened flag and the picked-up
        // count refer to the chest.
        mGame.move(1, 0);
        assertTrue(at(0, 0).treasureOpened);
        assertEquals(1, mGame.mPlayer.treasures.size());
        assertEquals(1, mGame.mPlayer.scorePickedUp);
        // Picking up the treasure shows its name in a toast.
        assertEquals(mGame.mPlayer.treasures.get(0).getName(mGame), ShadowToast.getTextOfLatestToast());

        // Stepping onto a spring brings energy from 20 back to 100.
        mGame.mPlayer.energy = 20;
        at(1, 0).objectType = GroundMap.OBJ_SPRING;
        mGame.move(1, 0);
        assertEquals(100, mGame.mPlayer.energy);

        // The floor at the end of a pilgrimage route, two stairs down the route.
        at(0, 0).nextRouteId = GroundMap.ROUTE_PILGRIMAGE;
        // Each floor is built with the previous map and the route cell as its origin; the second
        // one comes out 4 cells wide.
        GroundMap route = new GroundMap(mGame.mPlayer, 30, mGame, mGame.mGroundMap, at(0, 0));
        GroundMap floor = new GroundMap(mGame.mPlayer, 31, mGame, route, at(0, 0));
        assertEquals(4, floor.getWidth());
        floor.enterPlayer(route);
        mGame.mGroundMap = floor;
        int dx = 0;
        // Scans the whole 4x4 floor for a water vein and places the player on the cell beside it
        // on the x axis. dx is +1 when the vein is right of the player's cell (x > 0) and -1 when
        // the vein is at x 0, so the player stands at x 1. If several veins exist, the last one
        // found wins.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                if (floor.getAt(x, y).objectType == GroundMap.OBJ_WATER_VEIN) {
                    dx = x > 0 ? 1 : -1;
                    mGame.mPlayer.gx = x - dx;
                    mGame.mPlayer.gy = y;
                }
            }
        }
        mGame.move(dx, 0);
        assertTrue(mGame.mPlayer.hasFlag(Player.FLAG_PILGRIMAGE_COMPLETED));
    }

    @Test
    public void timeRunsTheMonstersTheTurnsAndTheKills() {
        startCleared();
        Monster monster = monsterAt(1, 0, Monster.MonsterType.SHLIME);
        // Ticks until the adjacent monster has hurt the player; the 2000 cap keeps the loop
        // bounded.
        for (int i = 0; i < 2000 && mGame.mPlayer.energy == 100; i++) {
            mGame.tick();
        }
        assertTrue(mGame.mPlayer.energy < 100);

        mGame.mGroundMap.getMonsters().clear();
        mGame.mPlayer.torch = 3;
        mGame.mMagicStatus.shieldCount = 20;
        // With the tick counter at 0, idling in 100 ms steps lets the activity's own timer tick
        // the game up to 1000. Over those 1000 ticks a torch of 3 burns out, the shield falls from
        // 20 to 10 and the stomach falls from 80 to 79.
        mGame.mTick = 0;
        while (mGame.mTick < 1000) {
            idle(100);
        }
        assertEquals(0, mGame.mPlayer.torch);
        assertEquals(10, mGame.mMagicStatus.shieldCount);
        assertEquals(79, mGame.mPlayer.stomach);

        monster = monsterAt(0, 1, Monster.MonsterType.SHLIME);
        // Endurance 1 makes one attack a kill. The dead monster leaves the list and a corpse of
        // its type on its cell, and the kill gives 3 exp and one defeated in the score.
        monster.endurance = 1;
        mGame.move(0, 1);
        assertTrue(mGame.mGroundMap.getMonsters().isEmpty());
        assertEquals(Monster.MonsterType.SHLIME.ordinal(), at(0, 1).corpseType);
        assertEquals(3, mGame.mPlayer.exp);
        assertEquals(1, mGame.mPlayer.scoreDefeated);
    }

    @Test
    public void stairsLeadDownToNewFloorsAndBackUp() {
        startCleared();
        GroundMap first = mGame.mGroundMap;
        // With a down stair under the player, the command dialog hides the up-stair frame. The
        // down button closes the dialog, creates floor 2, raises scoreMaxLevel to 2 and sets the
        // player on that floor's up stair.
        at(0, 0).objectType = GroundMap.OBJ_STAIR_DOWN;
        MultiCommandDialog dialog = commands();
        assertEquals(View.GONE, dialog.findViewById(R.id.up_stair_frame).getVisibility());
        dialog.getDownStairButton().performClick();
        assertFalse(dialog.isShowing());
        GroundMap second = mGame.mGroundMap;
        assertEquals(2, second.getLevel());
        assertEquals(2, mGame.mPlayer.scoreMaxLevel);
        assertEquals(GroundMap.OBJ_STAIR_UP, at(0, 0).objectType);

        dialog = commands();
        assertEquals(View.GONE, dialog.findViewById(R.id.down_stair_frame).getVisibility());
        dialog.getUpStairButton().performClick();
        // Going up returns the very same first map object with the player on its down stair, and
        // going down again returns the same second map, so floors are kept and reused.
        assertSame(first, mGame.mGroundMap);
        assertEquals(GroundMap.OBJ_STAIR_DOWN, at(0, 0).objectType);

        commands().getDownStairButton().performClick();
        assertSame(second, mGame.mGroundMap);
    }

    @Test
    public void aQuestFloorOpensItsStairOnceItsMonstersAreGone() {
        startCleared();
        // A level-4 map with no parent and no origin cell is entered directly, so the next floor
        // down is level 5, which comes out in quest mode and shows the felt_something toast.
        mGame.mGroundMap = new GroundMap(mGame.mPlayer, 4, mGame, null, null);
        mGame.mGroundMap.enterPlayer(null);
        at(0, 0).objectType = GroundMap.OBJ_STAIR_DOWN;
        commands().getDownStairButton().performClick();
        GroundMap quest = mGame.mGroundMap;
        assertEquals(5, quest.getLevel());
        assertTrue(quest.isQuestMode());
        assertEquals(mGame.getString(R.string.felt_something), ShadowToast.getTextOfLatestToast());

        at(0, 0).objectType = GroundMap.OBJ_STAIR_DOWN;
        MultiCommandDialog dialog = commands();
        // While quest mode lasts, the down-stair frame stays hidden even with a down stair under
        // the player.
        assertEquals(View.GONE, dialog.findViewById(R.id.down_stair_frame).getVisibility());
        dialog.dismiss();

        // Clears the quest floor one monster at a time: each is set to endurance 1, placed east of
        // the player when that cell exists and west otherwise, and attacked by a move into it.
        while (!quest.getMonsters().isEmpty()) {
            Monster monster = quest.getMonsters().get(0);
            monster.endurance = 1;
            monster.gx = mGame.mPlayer.gx + (at(1, 0) != null ? 1 : -1);
            monster.gy = mGame.mPlayer.gy;
            mGame.move(monster.gx - mGame.mPlayer.gx, 0);
        }
        assertFalse(quest.isQuestMode());
        assertEquals(View.VISIBLE, commands().findViewById(R.id.down_stair_frame).getVisibility());
    }

    @Test
    public void leavingSavesAndTheLauncherResumesTheSameGame() {
        startCleared();
        GroundMap first = mGame.mGroundMap;
        at(0, 0).objectType = GroundMap.OBJ_STAIR_DOWN;
        commands().getDownStairButton().performClick();
        mGame.mPlayer.treasures.add(new Treasure(Treasure.TreasureType.BOMB));
        mGame.mPlayer.energy = 42;
        mGame.mPlayer.scoreDefeated = 7;
        mGame.mMagicStatus.slowDownCount = 9;
        int gx = mGame.mPlayer.gx;
        int monsters = mGame.mGroundMap.getMonsters().size();
        // Pausing and stopping the activity writes the game to storage.
        mController.pause().stop();

        // The launcher, started with no extras, starts an activity whose intent is used to build a
        // new GameActivity. That activity must restore the floor, the monster count, the position,
        // the energy, the scores, the magic status and the treasure.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        mGame = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        assertEquals(2, mGame.mGroundMap.getLevel());
        assertEquals(monsters, mGame.mGroundMap.getMonsters().size());
        assertEquals(gx, mGame.mPlayer.gx);
        assertEquals(42, mGame.mPlayer.energy);
        assertEquals(7, mGame.mPlayer.scoreDefeated);
        assertEquals(9, mGame.mMagicStatus.slowDownCount);
        assertEquals(Treasure.TreasureType.BOMB, mGame.mPlayer.treasures.get(0).type);

        // After reloading, the up-stair cell links through nextMap to a level-1 map. It is a
        // different object from the first map, so only its width is compared, and climbing the
        // stair must land on exactly that object.
        GroundMap above = at(0, 0).nextMap;
        assertEquals(1, above.getLevel());
        assertEquals(first.getWidth(), above.getWidth());
        commands().getUpStairButton().performClick();
        assertSame(above, mGame.mGroundMap);
        assertEquals(GroundMap.OBJ_STAIR_DOWN, at(0, 0).objectType);
    }

    @Test
    public void deathShowsTheRecordDeletesTheSaveAndReturnsToTheTitle() {
        startCleared();
        // A pause followed by a resume writes save_0.dat into the files directory.
        mController.pause().resume();
        File save = new File(mGame.getFilesDir(), "save_0.dat");
        assertTrue(save.exists());
        // With 1 energy left and a monster just north, 30 seconds of looper time give the monster
        // enough ticks to kill the player. The game over deletes the save and shows the record:
        // level 1, floor 3 reached, 0 defeated, the score, the cause of death and the visible rip
        // image.
        mGame.mPlayer.energy = 1;
        mGame.mPlayer.scoreMaxLevel = 3;
        monsterAt(0, -1, Monster.MonsterType.SHLIME);
        idle(30 * 1000);
        assertTrue(mGame.mGameOver);
        assertFalse(save.exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameOverDialog);
        assertEquals("1", text(dialog, R.id.player_level));
        assertEquals("3", text(dialog, R.id.you_reached));
        assertEquals("0", text(dialog, R.id.you_defeated));
        assertEquals(String.valueOf(mGame.mPlayer.getScore()), text(dialog, R.id.score));
        assertEquals("Killed by Shlime.", text(dialog, R.id.last_status));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rip).getVisibility());

        // Dismissing the record starts TitleActivity and finishes the game activity.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TitleActivity.class.getName(),
                shadowOf(mGame).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mGame.isFinishing());

        startCleared();
        mGame.mPlayer.stomach = 1;
        // Stomach 1 and tick 999 make the next tick the 1000th, which takes the last stomach point
        // and ends the game with STARVED.
        mGame.mTick = 999;
        mGame.tick();
        assertEquals(Player.CauseOfDeath.STARVED, mGame.mPlayer.causeOfDeath);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameOverDialog);
    }

    @Test
    public void anUpStairToNowhereEndsTheRunAlive() {
        startCleared();
        // Floor 1 has nothing above it, so taking its up stair ends the game with no cause of
        // death, the you_survived text and the rip image hidden.
        at(0, 0).objectType = GroundMap.OBJ_STAIR_UP;
        commands().getUpStairButton().performClick();
        assertTrue(mGame.mGameOver);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(mGame.mPlayer.causeOfDeath);
        assertEquals(mGame.getString(R.string.you_survived), text(dialog, R.id.last_status));
        assertEquals(View.GONE, dialog.findViewById(R.id.rip).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void theLandscapeGameFitsTheCellsToTheHeight() {
        // The land qualifier gives a view wider than it is tall, and the cell size is the view
        // height divided by 9.
        start(GameLandscapeActivity.class, "newGame");
        View view = mGame.findViewById(R.id.game_view);
        assertFalse(mGame.mPortrait);
        assertTrue(view.getWidth() > view.getHeight());
        assertEquals(view.getHeight() / 9, GameActivity.mCellSize);
        assertEquals(1, mGame.mGroundMap.getLevel());
    }

    @Test
    public void digsWearWallsDownAndATrapBombBlastsTheDigger() {
        startCleared();
        at(1, 0).wallType = GroundMap.WALL_NORMAL;
        // One dig takes 12 endurance from a normal wall, so 100 falls to 88 and the wall stands.
        at(1, 0).wallEndurance = 100;
        mGame.move(1, 0);
        assertEquals(100 - 12, at(1, 0).wallEndurance);
        assertEquals(GroundMap.WALL_NORMAL, at(1, 0).wallType);

        at(0, 1).wallType = GroundMap.WALL_NORMAL;
        // A wall with only 10 endurance falls to one dig of 12, and the dig also clears its bomb
        // trap. On the next tick the blast takes 30 energy from the player and 30 more endurance
        // from the wall to the east, 88 down to 58; 20 more ticks remove the bomb from mBombs.
        at(0, 1).wallEndurance = 10;
        at(0, 1).objectType = GroundMap.OBJ_TRAP_BOMB;
        mGame.move(0, 1);
        assertEquals(GroundMap.WALL_NONE, at(0, 1).wallType);
        assertEquals(GroundMap.OBJ_NONE, at(0, 1).objectType);
        mGame.tick();
        assertEquals(70, mGame.mPlayer.energy);
        assertEquals(100 - 12 - 30, at(1, 0).wallEndurance);
        for (int i = 0; i < 20; i++) {
            mGame.tick();
        }
        assertTrue(mGame.mGroundMap.mBombs.isEmpty());
    }

    @Test
    public void killsLevelThePlayerUpAsOftenAsTheExpAllows() {
        startCleared();
        // 28 exp plus the 3 a Shlime gives is 31. Two level-ups spend 30 of it, ending at level 3
        // with 1 exp.
        mGame.mPlayer.exp = 28;
        Monster monster = monsterAt(1, 0, Monster.MonsterType.SHLIME);
        monster.endurance = 1;
        mGame.move(1, 0);
        assertEquals(3, mGame.mPlayer.level);
        assertEquals(1, mGame.mPlayer.exp);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEnergyGaugeShowsItsBackgroundBeyondTheFill() {
        startCleared();
        // With energy at 50 and a move made, the gauge is half filled. Native graphics mode draws
        // real pixels, so the pixel near the left edge is the green fill and the one near the
        // right edge shows the blue background.
        mGame.mPlayer.energy = 50;
        mGame.move(1, 0);
        GaugeView gauge = (GaugeView) mGame.findViewById(R.id.energy);
        gauge.setBackgroundColor(Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(),
                Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        assertEquals(Color.GREEN, bitmap.getPixel(1, 1));
        assertEquals(Color.BLUE, bitmap.getPixel(gauge.getWidth() - 2, 1));
    }
}
