/*
 * Robolectric tests of the inventory dialog and of what its rows do: spells, items, curses and
 * blessings, bombs, monster bites, the shield and being unable to act. Each test starts a fresh
 * game through start, which removes all monsters and clears the 7x7 cells around the player.
 * Helpers add monsters that stay put, give treasures and open the inventory by tapping the
 * player's cell and pressing the inventory button, then click the row matching a name or a
 * treasure object. Effects are checked after ticking the game directly, with no looper involved.
 */
package jp.ne.tordavel.traque.com;

import static jp.ne.tordavel.traque.com.GroundMap.*;
import static jp.ne.tordavel.traque.com.Monster.MonsterType.*;
import static jp.ne.tordavel.traque.com.Player.CauseOfDeath.*;
import static jp.ne.tordavel.traque.com.Treasure.CurseType.*;
import static jp.ne.tordavel.traque.com.Treasure.TreasureType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.stream.Collectors;
import jp.ne.tordavel.traque.hack.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    private GameActivity game;
    private GroundMap map;
    private Player p;
    private GameActivity.MagicStatus s;

    @Before
    public void notDebuggable() throws Exception {
        // The field is static and could keep a value set by an earlier test, so reflection forces
        // it back to false before each one.
        Field f = Utils.class.getDeclaredField("debuggable");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    /** A new game: no monsters, open empty cells within 3 of the player. */
    private void start(boolean debuggable) {
        Context ctx = RuntimeEnvironment.getApplication();
        if (debuggable) {
            // Marks the package debuggable in the shadow package manager before the activity is
            // built; restEatAndDumpStatus relies on this for its Dump status row.
            shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                    .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        game = Robolectric.buildActivity(GameActivity.class,
                new Intent(ctx, GameActivity.class).putExtra("newGame", true)).setup().get();
        map = game.mGroundMap;
        p = game.mPlayer;
        s = game.mMagicStatus;
        map.getMonsters().clear();
        for (int dx = -3; dx <= 3; dx++) for (int dy = -3; dy <= 3; dy++) {
            Cell c = cell(dx, dy);
            // A chained assignment sets the wall, object, treasure and corpse fields to 0 on every
            // cell within 3 of the player.
            c.wallType = c.objectType = c.treasureType = c.corpseType = 0;
        }
    }

    private Cell cell(int dx, int dy) { return map.getAt(p.gx + dx, p.gy + dy); }

    private void ticks(int n) { for (int i = 0; i < n; i++) game.tick(); }

    /** A monster at dx, dy with endurance 30 that never moves or attacks. */
    private Monster monster(Monster.MonsterType type, int dx, int dy) {
        Monster m = new Monster(p.gx + dx, p.gy + dy, type, map, p);
        m.endurance = 30;
        // Move speed 0 and an attack speed of 1 << 30 ticks keep the monster idle for as many
        // ticks as any test here runs.
        m.attrMoveSpeed = 0;
        m.attrAttackSpeed = 1 << 30;
        map.addMonster(m);
        return m;
    }

    /**
     * Places the monster east of the player with attack speed 1, a fixed damage and no random
     * part, so hit() returns exactly that damage.
     */
    private void attacker(Monster.MonsterType type, int damage) {
        Monster m = monster(type, 1, 0);
        m.attrAttackSpeed = 1;
        m.attrAttackBase = damage;
        m.attrAttackRandom = 0;
    }

    /** Ticks until the player is hit; returns the energy lost. */
    private int hit() {
        int e = p.energy;
        // Stops at the first change in energy or after 200 ticks, in which case it returns 0.
        for (int i = 0; i < 200 && p.energy == e; i++) game.tick();
        return e - p.energy;
    }

    private void bite(Monster.MonsterType type) {
        attacker(type, 1);
        assertTrue(hit() > 0);
        // Removing the biter right away keeps it from biting again while the next status is
        // checked.
        map.getMonsters().clear();
    }

    private ListView inventory() {
        game.tap(0, 0);
        game.mCommandDialog.getInventoryButton().performClick();
        return game.mInventoryDialog.mList;
    }

    /** Clicks the row with this name or treasure; the dialog must close. */
    private void pick(Object key) {
        ListView list = inventory();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Selection sel = (Selection) a.getItem(i);
            // A string key matches a row by name and a Treasure key matches by identity, so
            // passing a Treasure picks that exact item even when others share its type.
            if (key.equals(sel.name) || key == sel.treasure) {
                list.performItemClick(a.getView(i, null, list), i, 0);
                assertFalse(game.mInventoryDialog.isShowing());
                return;
            }
        }
        fail("no row " + key);
    }

    private Treasure give(Treasure.TreasureType type, boolean known, Treasure.CurseType curse) {
        Treasure t = new Treasure(type);
        if (known) {
            // Identifies the type for every treasure of it as well as this instance, so the row
            // shows its real name.
            Treasure.identify(type);
            t.identified = true;
        }
        t.curseType = curse;
        p.treasures.add(t);
        return t;
    }

    private void use(Treasure.TreasureType type) {
        give(type, true, NORMAL);
        pick(Treasure.DISPLAY_NAMES[type.ordinal()]);
    }

    @Test
    public void inventoryListsRowsAndPickingOneUsesIt() {
        start(false);
        // Level 4 and energy 20 decide which spells are listed. Spell rows show their energy cost
        // in a gauge; with 20 energy the 20-cost Clairvoyance row is grey while the 15-cost rows
        // are not. Two known normal torches share one row as Torchx2, the cursed one gets its own
        // row, and the unknown potion is listed under whatever getName returns.
        p.level = 4;
        p.energy = 20;
        give(TORCH, true, NORMAL);
        give(TORCH, true, NORMAL);
        Treasure cursed = give(TORCH, true, CURSED);
        Treasure unknown = give(ENERGY_POTION, false, NORMAL);
        ListView list = inventory();
        ListAdapter a = list.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            b.append(name.getText()).append(name.getCurrentTextColor() == Color.DKGRAY ? "*" : "")
                    .append(((TextView) row.findViewById(R.id.quantity)).getText());
            if (row.findViewById(R.id.gauge_frame).getVisibility() == View.VISIBLE) {
                b.append('/').append(((GaugeView) row.findViewById(R.id.gauge)).mCurrentValue);
            }
            b.append('|');
        }
        assertEquals("Rest|Eat|Shield/15|Clairvoyance*/20|Light/15|Torchx2|Cursed Torch|"
                + unknown.getName(game) + "|", b.toString());

        // Row 5 is Torchx2. Using one torch gives 200 light and leaves the other torch, the cursed
        // torch and the potion.
        list.performItemClick(a.getView(5, null, list), 5, 0);
        assertFalse(game.mInventoryDialog.isShowing());
        assertEquals(200, p.torch);
        assertEquals(3, p.treasures.size());
        assertTrue(p.treasures.contains(cursed));
    }

    @Test
    public void restEatAndDumpStatus() {
        start(true);
        p.energy = 90;
        pick("Rest");
        // Resting from 90 reaches 100 within 200 ticks and then stops by itself. The second rest
        // from 50 stops at 55 once a monster able to move is near.
        ticks(200);
        assertEquals(100, p.energy);
        assertFalse(game.mResting);
        p.energy = 50;
        pick("Rest");
        monster(SHLIME, 1, 0).attrMoveSpeed = 1;
        ticks(200);
        assertEquals(55, p.energy);
        assertFalse(game.mResting);

        ShadowLog.clear();
        // Dump status is listed only in debuggable mode. It logs a line starting with the player's
        // level, exp and energy, then the map dump.
        pick("Dump status");
        String log = ShadowLog.getLogsForTag(Utils.TAG).stream().map(l -> l.msg + "\n")
                .collect(Collectors.joining());
        assertTrue(log.startsWith("Player: level 1 exp 0 energy 55"));
        assertTrue(log.contains("\n" + map.dump() + "\n"));

        cell(0, 0).corpseType = SHLIME.ordinal();
        pick("Eat");
        // Eating adds the corpse's food value to the stomach of 80 and removes the corpse.
        // Starting again from 151 minus that value, the next meal brings the stomach to 151 and
        // kills the player with OVEREATING, naming the Shlime.
        assertEquals(80 + Monster.getFoodValue(SHLIME), p.stomach);
        assertEquals(0, cell(0, 0).corpseType);
        p.stomach = 151 - Monster.getFoodValue(SHLIME);
        cell(0, 0).corpseType = SHLIME.ordinal();
        pick("Eat");
        assertEquals(OVEREATING, p.causeOfDeath);
        assertEquals("Shlime", p.causeOfDeathName);
    }

    @Test
    public void spellsCostEnergyAndWork() {
        start(false);
        // Level 8 lists every spell used below. Shield, Light and Clairvoyance cost 15, 15 and 20,
        // taking energy from 100 to 50.
        p.level = 8;
        pick("Shield");
        assertEquals(85, p.energy);
        assertEquals(30, s.shieldCount);
        pick("Light");
        assertEquals(70, p.energy);
        assertEquals(100, p.torch2);
        pick("Clairvoyance");
        assertEquals(50, p.energy);
        assertEquals(30, s.xrayObjectCount);

        p.energy = 100;
        // Dragon Breath, for 30 energy, kills the monster two cells away on the diagonal and
        // leaves its corpse, but the one three cells east keeps all 30 endurance.
        Monster near = monster(SHLIME, 2, -2), far = monster(SHLIME, 3, 0);
        pick("Dragon Breath");
        assertEquals(70, p.energy);
        assertFalse(map.getMonsters().contains(near));
        assertEquals(SHLIME.ordinal(), cell(2, -2).corpseType);
        assertEquals(30, far.endurance);
        pick("Map");
        assertEquals(40, p.energy);
        assertEquals(30, s.mapWallCount);
        assertEquals(30, s.mapObjectCount);
        MapDialog d = (MapDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Any touch-down on the map dialog closes it.
        d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(d.isShowing());

        p.energy = 100;
        int x = p.gx, y = p.gy;
        // Teleport costs 30 and must put the player on a new cell without a wall.
        pick("Teleport");
        assertEquals(70, p.energy);
        assertTrue(p.gx != x || p.gy != y);
        assertEquals(WALL_NONE, cell(0, 0).wallType);
    }

    @Test
    public void itemsTakeEffectAndGetIdentified() {
        start(false);
        Monster far = monster(SHLIME, 3, 3);
        p.energy = 40;
        // Potion takes energy from 40 to 90 and juice brings the stomach to 100. Each use consumes
        // the item, so the list is empty after the teleport scroll, and the summon scroll takes
        // the monster count from 1 to 9.
        use(ENERGY_POTION);
        assertEquals(90, p.energy);
        use(TORCH);
        assertEquals(200, p.torch);
        use(FRUIT_JUICE);
        assertEquals(100, p.stomach);
        use(XRAY_SCROLL);
        assertEquals(30, s.xrayWallCount);
        assertEquals(30, s.xrayObjectCount);
        use(SHIELD_SCROLL);
        assertEquals(30, s.shieldCount);
        use(SPEED_POTION);
        assertEquals(30, s.speedUpCount);
        use(MAP_SCROLL);
        assertEquals(30, s.mapWallCount);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MapDialog);
        use(SLEEP_SCROLL);
        assertTrue(far.sleep);
        use(SUMMON_SCROLL);
        assertEquals(9, map.getMonsters().size());
        int x = p.gx, y = p.gy;
        use(TELEPORT_SCROLL);
        assertTrue(p.gx != x || p.gy != y);
        assertTrue(p.treasures.isEmpty());

        Treasure unknown = give(POISON_POTION, false, NORMAL);
        // Using an unknown potion identifies its name. Poison takes 30 energy, 90 down to 60, and
        // with exactly 30 left it kills with POISON.
        pick(unknown);
        assertTrue(unknown.isNameIdentified());
        assertEquals(60, p.energy);
        Treasure bomb = give(BOMB, false, NORMAL), small = give(SMALL_BOMB, false, CURSED);
        // The identify scroll clearly identifies every carried item, the cursed small bomb
        // included.
        use(IDENT_SCROLL);
        assertTrue(bomb.isClearlyIdentified() && small.isClearlyIdentified());
        p.energy = 30;
        use(POISON_POTION);
        assertEquals(POISON, p.causeOfDeath);
    }

    @Test
    public void bombsCountDownThenBlast() {
        start(false);
        Monster m = monster(SHLIME, 2, -2);
        Cell wall = cell(-2, 2);
        wall.wallType = WALL_NORMAL;
        wall.wallEndurance = 50;
        // The bomb does nothing for 300 ticks. The 301st tick blasts: the player loses 50, the
        // monster two cells away on the diagonal dies and counts as defeated, and the wall with 50
        // endurance is destroyed. 20 more ticks empty mBombs.
        use(BOMB);
        ticks(300);
        assertEquals(100, p.energy);
        assertEquals(30, m.endurance);
        game.tick();
        assertEquals(50, p.energy);
        assertFalse(map.getMonsters().contains(m));
        assertEquals(1, p.scoreDefeated);
        assertEquals(WALL_NONE, wall.wallType);
        ticks(20);
        assertTrue(map.mBombs.isEmpty());
    }

    @Test
    public void monsterStatusesAndSpeed() {
        start(false);
        // Each bite sets one status count: paralysis 3, sleep 3, blindness 10 and slowness 10.
        bite(FLOATING_EYE);
        assertEquals(3, s.paralysisCount);
        bite(MUSHROOM);
        assertEquals(3, s.sleepCount);
        bite(PHANTOM);
        assertEquals(10, s.blindEyeCount);
        bite(SAND_SHLIME);
        assertEquals(10, s.slowDownCount);

        // A one-slot array lets the anonymous subclass count its doTick calls. While the player is
        // slowed, 10 ticks give 20 monster actions; with the speed potion, 10 ticks give 5; with
        // neither, 10 ticks give 10.
        int[] acts = {0};
        map.addMonster(new Monster(p.gx + 3, p.gy, SHLIME, map, p) {
            @Override
            public Action doTick(long tick) {
                acts[0]++;
                return Action.IDLE;
            }
        });
        ticks(10);
        assertEquals(20, acts[0]);
        s.slowDownCount = 0;
        use(SPEED_POTION);
        ticks(10);
        assertEquals(25, acts[0]);
        s.speedUpCount = 0;
        ticks(10);
        assertEquals(35, acts[0]);
    }

    @Test
    public void cursedItemsDoNothingAndBlessedOnesDouble() {
        start(false);
        // A cursed torch is used up without giving light. A blessed torch gives 400, twice the
        // normal 200, and a blessed speed potion gives 60. A cursed poison does no harm while a
        // blessed one still takes 30, and a blessed small bomb has power 40.
        pick(give(TORCH, true, CURSED));
        assertEquals(0, p.torch);
        assertTrue(p.treasures.isEmpty());
        pick(give(TORCH, false, BLESSED));
        assertEquals(400, p.torch);
        pick(give(SPEED_POTION, true, BLESSED));
        assertEquals(60, s.speedUpCount);
        pick(give(POISON_POTION, true, CURSED));
        assertEquals(100, p.energy);
        pick(give(POISON_POTION, true, BLESSED));
        assertEquals(70, p.energy);
        pick(give(SMALL_BOMB, true, BLESSED));
        assertEquals(40, map.mBombs.get(0).power);
    }

    @Test
    public void bombReachHurtsWallsMonstersAndPlayer() {
        start(false);
        // The small bomb reaches one cell. The diagonal neighbour loses 20 endurance and the
        // adjacent wall 20; the monster and the wall two cells away are untouched, and the player
        // with 20 energy dies in the blast.
        Monster near = monster(SHLIME, 1, 1), far = monster(SHLIME, 2, 0);
        cell(-1, 0).wallType = cell(-2, 0).wallType = WALL_NORMAL;
        cell(-1, 0).wallEndurance = cell(-2, 0).wallEndurance = 100;
        p.energy = 20;
        use(SMALL_BOMB);
        ticks(301);
        assertEquals(10, near.endurance);
        assertEquals(30, far.endurance);
        assertEquals(80, cell(-1, 0).wallEndurance);
        assertEquals(100, cell(-2, 0).wallEndurance);
        assertEquals(INVOLVED_TO_EXPLOSION, p.causeOfDeath);
    }

    @Test
    public void shieldHalvesMonsterDamage() {
        start(false);
        // A 10-damage hit costs 5 under the shield, so the player keeps 5 energy. Without it the
        // next full hit of 10 kills.
        attacker(SHLIME, 10);
        p.energy = 10;
        s.shieldCount = 30;
        assertEquals(5, hit());
        assertFalse(game.mGameOver);
        s.shieldCount = 0;
        assertEquals(10, hit());
        assertEquals(HIT_BY_MONSTER, p.causeOfDeath);
    }

    @Test
    public void paralysisOrSleepIgnoresMoves() {
        start(false);
        // With the resistance flag, a floating eye bite leaves paralysis at 0.
        p.setFlag(Player.FLAG_PARALYSIS_RESISTANCE);
        bite(FLOATING_EYE);
        assertEquals(0, s.paralysisCount);
        Monster m = monster(SHLIME, 0, 1);
        int x = p.gx;
        // First pass paralysed, second pass asleep. In both, a tap east and a tap on the monster
        // to the south are ignored, so the position and the monster's endurance stay the same.
        for (int i = 0; i < 2; i++) {
            s.paralysisCount = 1 - i;
            s.sleepCount = i;
            game.tap(1, 0);
            game.tap(0, 1);
            assertEquals(x, p.gx);
            assertEquals(30, m.endurance);
        }
        // 100 ticks use up both counts, after which a tap moves the player again.
        ticks(100);
        game.tap(1, 0);
        assertEquals(x + 1, p.gx);
    }
}
