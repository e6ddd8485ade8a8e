/*
 * Runs the game screen, which holds the current floor, the player and the timed magic effects.
 * onCreate reads the saved floor or builds floor 1, then a runnable on the main looper ticks about
 * every 10 ms while the screen is visible: monsters act, bombs advance, and every 100th tick a
 * turn passes. Input from GameView and the dialogs comes in through tap, move and use, and each of
 * these changes the same player and floor objects the tick reads. Every death path goes through
 * die and gameOver, which stop the loop, delete the save and return to the title screen.
 */
package jp.ne.tordavel.traque.com;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.ne.tordavel.traque.hack.R;

/**
 * The game screen: creates or loads the floors, runs the monsters on a 10 ms tick and takes the
 * player's moves.
 */
public class GameActivity extends Activity {
    /** Set by a monster that comes beside the player; stops resting. */
    public static boolean mRestingInterrupted;
    /** Side of one cell in pixels: the short side of the game view / 9. */
    public static int mCellSize;
    /**
     * Read from the "debugGame" intent extra; when true, a new game starts even if a save exists.
     */
    public static boolean mDebugGame;

    /**
     * Set in onCreate and never cleared, so getInstance returns the most recently created game
     * screen, or null before any.
     */
    private static GameActivity sInstance;

    /**
     * Each field is the number of turns an effect has left; an effect is active while its count is
     * above zero.
     */
    public static class MagicStatus {
        public int mapObjectCount;
        public int shieldCount;
        public int xrayObjectCount;
        public int xrayWallCount;
        public int mapWallCount;
        public int paralysisCount;
        public int blindEyeCount;
        public int sleepCount;
        public int speedUpCount;
        public int slowDownCount;
    }

    MagicStatus mMagicStatus = new MagicStatus();
    GroundMap mGroundMap;
    boolean mPortrait = true;
    Player mPlayer;
    /**
     * Counts ticks since this screen was created; cell traces, corpse times and the turn and
     * hunger cycles are all measured in it.
     */
    long mTick;
    /**
     * Set by the Rest command; a move, a monster attack, full energy or an interruption clears it.
     */
    boolean mResting;
    /**
     * Once true, startLoop does nothing, move returns at once and onPause no longer saves.
     */
    boolean mGameOver;
    /**
     * Kept so onResume can tell the command dialog is still open and leave the loop stopped.
     */
    MultiCommandDialog mCommandDialog;
    InventoryDialog mInventoryDialog;

    /**
     * Keeps startLoop from posting the runnable a second time while a post is pending.
     */
    private boolean mRunning;
    /**
     * Bound to the main looper, so ticks run on the same thread as touch handling and dialog
     * callbacks and never overlap them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GameView mGameView;
    private GaugeView mEnergyGauge;
    private GaugeView mStomachGauge;
    private TextView mLevelText;

    /**
     * Posts itself again after each tick while mRunning holds, so the period is 10 ms plus the
     * tick's own time; stopLoop also removes a pending post.
     */
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
            if (mRunning) {
                mHandler.postDelayed(this, 10);
            }
        }
    };

    public static GameActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        Utils.debuggable(this);
        // Images are prepared only once; a later screen reuses them while ImageManager reports it
        // is ready.
        if (!ImageManager.getInstance().ready()) {
            ImageManager.init().prepare(this);
        }
        Treasure.init(this);
        Monster.init(this);
        setContentView(R.layout.game);

        mGameView = findViewById(R.id.game_view);
        mEnergyGauge = findViewById(R.id.energy);
        mStomachGauge = findViewById(R.id.stomach);
        mStomachGauge.setColor(Color.rgb(255, 160, 0));
        mLevelText = findViewById(R.id.level);

        Intent intent = getIntent();
        mDebugGame = intent.getBooleanExtra("debugGame", false);
        // With neither extra set, the saved floor is read, and if read returns null a new game
        // starts instead.
        if (intent.getBooleanExtra("newGame", false) || mDebugGame) {
            newGame();
        } else {
            mPlayer = new Player();
            mGroundMap = GroundMap.read(this, "save_0", mPlayer);
            if (mGroundMap == null) {
                newGame();
            }
        }
        // Both branches above leave mPlayer and mGroundMap set, which updateStatus reads.
        updateStatus();
    }

    private void newGame() {
        // GroundMap's shared state is cleared before floor 1 is built with no earlier floor and no
        // stair cell.
        GroundMap.clear();
        mPlayer = new Player();
        mGroundMap = new GroundMap(mPlayer, 1, this, null, null);
        // No floor was left to arrive here, so the previous floor is null.
        mGroundMap.enterPlayer(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the command dialog is open the loop stays stopped; the dialog's dismiss listener
        // restarts it.
        if (mCommandDialog == null || !mCommandDialog.isShowing()) {
            startLoop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ticking stops while the screen is hidden; the floor is saved unless the game is over,
        // because gameOver has already deleted "save_0.dat".
        stopLoop();
        if (!mGameOver) {
            GroundMap.write(this, "save_0", mGroundMap);
        }
    }

    private void startLoop() {
        if (!mGameOver && !mRunning) {
            mRunning = true;
            mHandler.postDelayed(mTickRunnable, 10);
        }
    }

    private void stopLoop() {
        mRunning = false;
        mHandler.removeCallbacks(mTickRunnable);
    }

    void tick() {
        mTick++;
        // With speed-up, monsters act only on even ticks; with slow-down they act twice in a step.
        // Example: speedUpCount 5 skips them at mTick 7 and runs them at mTick 8.
        if (mMagicStatus.speedUpCount == 0 || mTick % 2 == 0) {
            runMonsters();
            if (mMagicStatus.slowDownCount > 0) {
                runMonsters();
            }
        }
        // A copy is iterated because a finished bomb is removed from mBombs inside the loop.
        for (GroundMap.Bomb bomb : new ArrayList<GroundMap.Bomb>(mGroundMap.mBombs)) {
            // A bomb counts down its fuse, explodes on the first tick that finds radius still 0,
            // then is removed when explodeCount runs out. Example: a fuse of 300 explodes on the
            // 301st tick and is gone 20 ticks later.
            if (bomb.growCountDown > 0) {
                bomb.growCountDown--;
            } else if (bomb.radius == 0) {
                explode(bomb);
            } else if (--bomb.explodeCount <= 0) {
                mGroundMap.mBombs.remove(bomb);
            }
        }
        // A turn is 100 ticks, about one second; the gauges are refreshed with it.
        if (mTick % 100 == 0) {
            turn();
            updateStatus();
        }
        mGameView.invalidate();
    }

    private void runMonsters() {
        // A copy keeps changes to the floor's monster list from disturbing the pass, and the pass
        // stops as soon as an attack ends the game.
        for (Monster monster : new ArrayList<Monster>(mGroundMap.getMonsters())) {
            if (mGameOver) {
                return;
            }
            Monster.Action action = monster.doTick(mTick);
            if (action.attack) {
                monsterAttack(monster, action);
            }
        }
    }

    private void monsterAttack(Monster monster, Monster.Action action) {
        // The shield halves damage with integer division, so damage 7 takes off 3.
        mPlayer.energy -= mMagicStatus.shieldCount > 0 ? action.damage / 2 : action.damage;
        mResting = false;
        // Some monster types add an effect on top of the damage; the count is set, not added, so
        // each repeat hit restarts it.
        switch (monster.monsterType) {
        case FLOATING_EYE:
            if (!mPlayer.hasParalysisResistance()) {
                mMagicStatus.paralysisCount = 3;
            }
            break;
        case MUSHROOM:
            mMagicStatus.sleepCount = 3;
            break;
        case SAND_SHLIME:
            mMagicStatus.slowDownCount = 10;
            break;
        case PHANTOM:
            mMagicStatus.blindEyeCount = 10;
            break;
        default:
            break;
        }
        // Checked after the effect is applied, so a killing blow still records which monster it
        // was.
        if (mPlayer.energy <= 0) {
            die(Player.CauseOfDeath.HIT_BY_MONSTER, monster.getDisplayName());
        }
    }

    /** Every 100 ticks: counters run down, hunger grows and resting restores energy. */
    private void turn() {
        if (mPlayer.torch > 0) {
            mPlayer.torch--;
        }
        if (mPlayer.torch2 > 0) {
            mPlayer.torch2--;
        }
        MagicStatus s = mMagicStatus;
        // Each count drops by one and stops at zero.
        s.mapObjectCount = Math.max(0, s.mapObjectCount - 1);
        s.shieldCount = Math.max(0, s.shieldCount - 1);
        s.xrayObjectCount = Math.max(0, s.xrayObjectCount - 1);
        s.xrayWallCount = Math.max(0, s.xrayWallCount - 1);
        s.mapWallCount = Math.max(0, s.mapWallCount - 1);
        s.paralysisCount = Math.max(0, s.paralysisCount - 1);
        s.blindEyeCount = Math.max(0, s.blindEyeCount - 1);
        s.sleepCount = Math.max(0, s.sleepCount - 1);
        s.speedUpCount = Math.max(0, s.speedUpCount - 1);
        s.slowDownCount = Math.max(0, s.slowDownCount - 1);
        // Turns fall on multiples of 100 ticks, so this holds every tenth turn: the stomach loses
        // one point per 1000 ticks, and starving ends the turn before any rest.
        if (mTick % 1000 == 0) {
            mPlayer.stomach--;
            if (mPlayer.stomach <= 0) {
                die(Player.CauseOfDeath.STARVED, null);
                return;
            }
        }
        if (mResting) {
            // Resting gives 5 energy per turn up to 100, and stops once needsRest is false or a
            // monster has set mRestingInterrupted.
            mPlayer.energy = Math.min(100, mPlayer.energy + 5);
            mPlayer.restCount++;
            if (!mPlayer.needsRest() || mRestingInterrupted) {
                mResting = false;
            }
        }
    }

    /** A tap on the game view, in cells from the player. */
    void tap(int dx, int dy) {
        // A tap on the player's own cell opens the commands; otherwise one step is taken along the
        // larger axis, ties going sideways. Example: dx 3, dy -2 and dx 1, dy -1 both move one
        // cell right.
        if (dx == 0 && dy == 0) {
            openCommands();
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            move(Integer.signum(dx), 0);
        } else {
            move(0, Integer.signum(dy));
        }
    }

    void openDirections() {
        new DirectionDialog(this, new DirectionDialog.Callback() {
            @Override
            public void onSelectDirection(int dx, int dy) {
                // The direction from the long-press dialog goes to move unchanged.
                move(dx, dy);
            }
        }).show();
    }

    void move(int dx, int dy) {
        // Game over, paralysis and sleep all block input; any other attempt cancels rest, even off
        // the map.
        if (mGameOver || mMagicStatus.paralysisCount > 0 || mMagicStatus.sleepCount > 0) {
            return;
        }
        mResting = false;
        int tx = mPlayer.gx + dx;
        int ty = mPlayer.gy + dy;
        GroundMap.Cell cell = mGroundMap.getAt(tx, ty);
        if (cell == null) {
            return;
        }
        Monster monster = mGroundMap.getMonsterAt(tx, ty);
        if (monster != null) {
            // Bumping a monster attacks it for level * 3 plus 0 to 9, so level 2 deals 6 to 15.
            hitMonster(monster, mPlayer.level * 3 + (int) (Math.random() * 10));
        } else if (cell.wallType != GroundMap.WALL_NONE) {
            // Bumping a wall digs into it by 10 + 2 * level, 12 per bump at level 1; a wall broken
            // over a bomb trap leaves a zero-fuse bomb that explodes on the next tick.
            cell.wallEndurance -= 10 + mPlayer.level * 2;
            if (cell.wallEndurance <= 0) {
                cell.wallType = GroundMap.WALL_NONE;
                if (cell.objectType == GroundMap.OBJ_TRAP_BOMB) {
                    cell.objectType = GroundMap.OBJ_NONE;
                    addBomb(tx, ty, 0, 30, 1);
                }
            }
        } else {
            mPlayer.gx = tx;
            mPlayer.gy = ty;
            // Records the tick on which the player stepped onto this cell.
            cell.trace = mTick;
            // treasureOpened stays set, so a cell gives up its treasure once and is then drawn as
            // an open chest.
            if (cell.treasureType != 0 && !cell.treasureOpened) {
                cell.treasureOpened = true;
                Treasure treasure = new Treasure(cell.treasureType);
                treasure.randomCurse();
                mPlayer.treasures.add(treasure);
                mPlayer.scorePickedUp++;
                Toast.makeText(this, treasure.getName(this), Toast.LENGTH_SHORT).show();
            }
            if (cell.objectType == GroundMap.OBJ_SPRING) {
                mPlayer.energy = 100;
            }
            if (cell.objectType == GroundMap.OBJ_WATER_VEIN) {
                // Stepping on a water vein starts the floor's quest and checks it at once.
                mGroundMap.startQuest();
                mGroundMap.questCheck();
            }
        }
        updateStatus();
    }

    /** Damage from the player, a spell or a bomb; a monster killed leaves a corpse and exp. */
    private void hitMonster(Monster monster, int damage) {
        // Any hit wakes the monster; only when endurance falls to zero or below does the rest of
        // the method run.
        monster.endurance -= damage;
        monster.sleep = false;
        if (monster.endurance > 0) {
            return;
        }
        mGroundMap.getMonsters().remove(monster);
        GroundMap.Cell cell = mGroundMap.getAt(monster.gx, monster.gy);
        // The corpse is stored as the monster type's ordinal together with the tick it died on.
        cell.corpseType = monster.monsterType.ordinal();
        cell.corpseSince = mTick;
        mPlayer.exp += monster.getExp(mGroundMap.getLevel(), mPlayer.level);
        mPlayer.scoreDefeated++;
        mGroundMap.questCheck();
        // A loop, so one large gain can give several levels, each costing level * 10 exp. Example:
        // level 1 with 25 exp pays 10 to reach level 2 and keeps 15, which is short of the 20 that
        // level 2 needs.
        while (mPlayer.exp >= mPlayer.level * 10) {
            mPlayer.exp -= mPlayer.level * 10;
            mPlayer.level++;
        }
    }

    /**
     * fuse is the number of ticks before the explosion, power the damage dealt, and reach the
     * half-width of the square hit; radius stays 0 until the explosion, and tick and drawGround
     * rely on that.
     */
    private void addBomb(int gx, int gy, int fuse, int power, int reach) {
        GroundMap.Bomb bomb = new GroundMap.Bomb();
        bomb.gx = gx;
        bomb.gy = gy;
        bomb.growCountDown = fuse;
        bomb.power = power;
        bomb.reach = reach;
        mGroundMap.mBombs.add(bomb);
    }

    private void explode(GroundMap.Bomb bomb) {
        bomb.radius = bomb.reach;
        bomb.explodeCount = 20;
        // Covers a square 2 * reach + 1 cells wide, so reach 2 hits 5 x 5 = 25 cells; cells off
        // the map are skipped, and the player is hurt by any bomb, their own included.
        for (int x = bomb.gx - bomb.reach; x <= bomb.gx + bomb.reach; x++) {
            for (int y = bomb.gy - bomb.reach; y <= bomb.gy + bomb.reach; y++) {
                GroundMap.Cell cell = mGroundMap.getAt(x, y);
                if (cell == null) {
                    continue;
                }
                if (cell.wallType != GroundMap.WALL_NONE) {
                    cell.wallEndurance -= bomb.power;
                    if (cell.wallEndurance <= 0) {
                        cell.wallType = GroundMap.WALL_NONE;
                    }
                }
                Monster monster = mGroundMap.getMonsterAt(x, y);
                if (monster != null) {
                    hitMonster(monster, bomb.power);
                }
                if (mPlayer.gx == x && mPlayer.gy == y) {
                    mPlayer.energy -= bomb.power;
                    if (mPlayer.energy <= 0) {
                        die(Player.CauseOfDeath.INVOLVED_TO_EXPLOSION, null);
                    }
                }
            }
        }
    }

    private void openCommands() {
        GroundMap.Cell cell = mGroundMap.getAt(mPlayer.gx, mPlayer.gy);
        // An up stair is always offered; a down stair only outside quest mode.
        final boolean upStair = cell.objectType == GroundMap.OBJ_STAIR_UP;
        boolean stair = upStair
                || (cell.objectType == GroundMap.OBJ_STAIR_DOWN && !mGroundMap.isQuestMode());
        // The loop stays stopped while the dialog is open, and its dismiss listener restarts it.
        stopLoop();
        mCommandDialog = new MultiCommandDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiCommandDialog dialog = mCommandDialog;
                dialog.dismiss();
                if (v == dialog.getInventoryButton()) {
                    openInventory();
                } else if (v == dialog.getDownStairButton()) {
                    takeStair(false);
                } else if (v == dialog.getUpStairButton()) {
                    takeStair(true);
                }
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startLoop();
            }
        }, stair, upStair);
        mCommandDialog.show();
    }

    private void takeStair(boolean up) {
        GroundMap.Cell cell = mGroundMap.getAt(mPlayer.gx, mPlayer.gy);
        GroundMap next = cell.nextMap;
        // An up stair with no linked floor ends the game through gameOver, not die, so no cause of
        // death is set.
        if (up && next == null) {
            gameOver();
            return;
        }
        // The floor being left is saved first; the first use of a down stair builds a floor one
        // level deeper and links it through this cell's nextMap, so later uses lead back to the
        // same floor.
        GroundMap.write(this, "save_0", mGroundMap);
        if (next == null) {
            next = new GroundMap(mPlayer, mGroundMap.getLevel() + 1, this, mGroundMap, cell);
            cell.nextMap = next;
        }
        next.enterPlayer(mGroundMap);
        mGroundMap = next;
        String message = next.getMessageWhenEnter();
        // An empty message shows no toast.
        if (message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        updateStatus();
    }

    private void openInventory() {
        mInventoryDialog = new InventoryDialog(this, mPlayer, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mInventoryDialog.dismiss();
                // Each row's tag holds its Selection; the dialog is closed before the choice is
                // used.
                use((Selection) view.getTag());
            }
        });
        mInventoryDialog.show();
    }

    void use(Selection selection) {
        switch (selection.category) {
        case COMMAND:
            command(selection.type);
            break;
        case SPELL:
            // The spell's cost is paid before it takes effect.
            mPlayer.energy -= selection.cost;
            spell(selection.type);
            break;
        case TREASURE:
            mPlayer.removeTreasure(selection.type);
            // A TREASURE choice removes one item of that type, indexed into TreasureType.values(),
            // and uses it as uncursed.
            useTreasure(Treasure.TreasureType.values()[selection.type], Treasure.CurseType.NORMAL);
            break;
        case TREASURE_INSTANCE:
            mPlayer.treasures.remove(selection.treasure);
            // A TREASURE_INSTANCE choice uses that exact item with its own curse, and identifies
            // its type as it is used.
            Treasure.identify(selection.treasure.type);
            useTreasure(selection.treasure.type, selection.treasure.curseType);
            break;
        default:
            break;
        }
        updateStatus();
    }

    private void command(int type) {
        switch (type) {
        case Selection.Command.REST:
            mResting = true;
            mRestingInterrupted = false;
            break;
        case Selection.Command.EAT:
            GroundMap.Cell cell = mGroundMap.getAt(mPlayer.gx, mPlayer.gy);
            // A corpseType of 0 means there is nothing to eat; eating adds the food value and
            // removes the corpse, and going over 150 is a death by overeating named after the
            // food.
            if (cell.corpseType != 0) {
                mPlayer.stomach += Monster.getFoodValue(cell.corpseType);
                String name = Monster.DISPLAY_NAMES[cell.corpseType];
                cell.corpseType = 0;
                if (mPlayer.stomach > 150) {
                    die(Player.CauseOfDeath.OVEREATING, name);
                }
            }
            break;
        case Selection.Command.DUMP_STATUS:
            Utils.log("Player: level " + mPlayer.level + " exp " + mPlayer.exp + " energy "
                    + mPlayer.energy + " stomach " + mPlayer.stomach + " at " + mPlayer.gx + ","
                    + mPlayer.gy + " torch " + mPlayer.torch + "/" + mPlayer.torch2 + " flags "
                    + mPlayer.flags + " treasures " + mPlayer.treasures.size());
            Utils.log(mGroundMap.dump());
            break;
        }
    }

    private void spell(int type) {
        switch (type) {
        case Spell.SHIELD:
            // Counts are set, not added, so recasting a spell restarts its effect rather than
            // stacking it.
            mMagicStatus.shieldCount = 30;
            break;
        case Spell.TELEPORT:
            teleport();
            break;
        case Spell.DRAGON_BREATH:
            // A copy is iterated because hitMonster removes killed monsters; every monster in the
            // 5 x 5 square around the player takes 40 damage.
            for (Monster monster : new ArrayList<Monster>(mGroundMap.getMonsters())) {
                if (Math.abs(monster.gx - mPlayer.gx) <= 2 && Math.abs(monster.gy - mPlayer.gy) <= 2) {
                    hitMonster(monster, 40);
                }
            }
            break;
        case Spell.MAP:
            mMagicStatus.mapWallCount = 30;
            mMagicStatus.mapObjectCount = 30;
            new MapDialog(this, mGroundMap, mPlayer).show();
            break;
        case Spell.CLAIRVOYANCE:
            mMagicStatus.xrayObjectCount = 30;
            break;
        case Spell.LIGHT:
            mPlayer.torch2 = 100;
            break;
        }
    }

    private void teleport() {
        GroundMap.Cell cell = mGroundMap.getEmptyCell(true, true, true, true);
        // The player stays put if getEmptyCell finds no cell.
        if (cell != null) {
            mPlayer.gx = cell.gx;
            mPlayer.gy = cell.gy;
        }
    }

    /** A blessed item doubles the number it gives; a cursed one does nothing. */
    private void useTreasure(Treasure.TreasureType type, Treasure.CurseType curse) {
        if (curse == Treasure.CurseType.CURSED) {
            return;
        }
        // Example: a blessed bomb has power 100 and a blessed torch adds 400. The poison potion
        // ignores the multiplier and always takes 30.
        int times = curse == Treasure.CurseType.BLESSED ? 2 : 1;
        MagicStatus s = mMagicStatus;
        switch (type) {
        case TORCH:
            // Torches add to the time left, while the Light spell sets torch2 to 100.
            mPlayer.torch += 200 * times;
            break;
        case ENERGY_POTION:
            mPlayer.energy = Math.min(100, mPlayer.energy + 50 * times);
            break;
        case XRAY_SCROLL:
            s.xrayWallCount = 30 * times;
            s.xrayObjectCount = 30 * times;
            break;
        case MAP_SCROLL:
            s.mapWallCount = 30 * times;
            new MapDialog(this, mGroundMap, mPlayer).show();
            break;
        case BOMB:
            // Placed at the player's feet with a 300-tick fuse; reach 2 here and 1 for the small
            // bomb, which is also how drawGround picks the bomb image.
            addBomb(mPlayer.gx, mPlayer.gy, 300, 50 * times, 2);
            break;
        case SHIELD_SCROLL:
            s.shieldCount = 30 * times;
            break;
        case SMALL_BOMB:
            addBomb(mPlayer.gx, mPlayer.gy, 300, 20 * times, 1);
            break;
        case FRUIT_JUICE:
            mPlayer.stomach += 20 * times;
            break;
        case POISON_POTION:
            mPlayer.energy -= 30;
            if (mPlayer.energy <= 0) {
                die(Player.CauseOfDeath.POISON, null);
            }
            break;
        case IDENT_SCROLL:
            mPlayer.identifyAllTreasures();
            break;
        case SLEEP_SCROLL:
            for (Monster monster : mGroundMap.getMonsters()) {
                // A monster put to sleep is woken by the next hit in hitMonster.
                monster.sleep = true;
            }
            break;
        case SUMMON_SCROLL:
            GroundMap.Cell here = mGroundMap.getAt(mPlayer.gx, mPlayer.gy);
            // A monster is added on each neighboring cell that exists, has no wall and holds no
            // monster.
            for (GroundMap.Cell cell : mGroundMap.getNeighbors(here, false, true)) {
                if (cell != null && cell.wallType == GroundMap.WALL_NONE
                        && mGroundMap.getMonsterAt(cell.gx, cell.gy) == null) {
                    mGroundMap.addMonster(Monster.createWondering(mGroundMap.getLevel(),
                            cell.gx, cell.gy, mGroundMap, mPlayer));
                }
            }
            break;
        case TELEPORT_SCROLL:
            teleport();
            break;
        case SPEED_POTION:
            s.speedUpCount = 30 * times;
            break;
        default:
            break;
        }
    }

    private void die(Player.CauseOfDeath cause, String name) {
        // The cause and the optional name are kept on the player for the game-over dialog.
        mPlayer.causeOfDeath = cause;
        mPlayer.causeOfDeathName = name;
        gameOver();
    }

    private void gameOver() {
        // Only the first call acts, so several deaths in one tick bring up one dialog.
        if (mGameOver) {
            return;
        }
        mGameOver = true;
        stopLoop();
        deleteFile("save_0.dat");
        new GameOverDialog(this, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the game-over dialog returns to the title screen and finishes this
                // one.
                startActivity(new Intent(GameActivity.this, TitleActivity.class));
                finish();
            }
        }, mPlayer, mGroundMap).show();
    }

    private void updateStatus() {
        mEnergyGauge.setValues(100, 100, mPlayer.energy);
        // The stomach gauge tops out at 150, the same limit at which eating kills.
        mStomachGauge.setValues(150, 150, mPlayer.stomach);
        mLevelText.setText(getString(R.string.level, mGroundMap.getLevel()));
        mGameView.invalidate();
    }

    /** Draws the cells around the player, who stands in the middle of the view. */
    void drawGround(Canvas canvas, int width, int height) {
        // The view is painted black first so unseen cells stay dark; nothing more is drawn until
        // GameView has set mCellSize.
        canvas.drawColor(Color.BLACK);
        int size = mCellSize;
        if (size == 0) {
            return;
        }
        MagicStatus s = mMagicStatus;
        // Sight is a square radius in cells: 2, plus 2 for each burning torch, up to 6; blindness
        // cuts it to 0, leaving only the player's own cell.
        int sight = 2;
        if (mPlayer.torch > 0) {
            sight += 2;
        }
        if (mPlayer.torch2 > 0) {
            sight += 2;
        }
        if (s.blindEyeCount > 0) {
            sight = 0;
        }
        boolean showWalls = s.mapWallCount > 0 || s.xrayWallCount > 0;
        boolean showObjects = s.mapObjectCount > 0 || s.xrayObjectCount > 0;
        // Sprites switch between two frames every 50 ticks.
        int frame = (int) (mTick / 50 % 2);
        // The player's cell sits in the center of the view, and the range reaches one cell past
        // each half so partly visible edge cells are drawn. Example: width 1080 and size 120 give
        // left 480 and rangeX 5.
        int left = width / 2 - size / 2;
        int top = height / 2 - size / 2;
        int rangeX = width / 2 / size + 1;
        int rangeY = height / 2 / size + 1;

        for (int dy = -rangeY; dy <= rangeY; dy++) {
            for (int dx = -rangeX; dx <= rangeX; dx++) {
                GroundMap.Cell cell = mGroundMap.getAt(mPlayer.gx + dx, mPlayer.gy + dy);
                if (cell == null) {
                    continue;
                }
                boolean lit = Math.abs(dx) <= sight && Math.abs(dy) <= sight;
                int x = left + dx * size;
                int y = top + dy * size;
                // Cells in sight get their background; outside sight only walls do, and only under
                // a map or x-ray effect.
                if (lit || (showWalls && cell.wallType != GroundMap.WALL_NONE)) {
                    drawImage(canvas, cell.getBgImageIndex().toBitmap(), x, y);
                }
                if (lit || showObjects) {
                    if (cell.getObjectImageIndex() != null) {
                        drawImage(canvas, cell.getObjectImageIndex().toBitmap(), x, y);
                    }
                    if (cell.treasureType != 0) {
                        drawImage(canvas, (cell.treasureOpened ? ImageType.TREASURE_OPEN
                                : ImageType.TREASURE).toBitmap(), x, y);
                    }
                    if (cell.corpseType != 0) {
                        // A mushroom corpse is drawn as vegetable food and every other corpse as
                        // meat.
                        drawImage(canvas, (cell.corpseType == Monster.MonsterType.MUSHROOM.ordinal()
                                ? ImageType.FOOD_VEGE : ImageType.FOOD_MEAT).toBitmap(), x, y);
                    }
                }
            }
        }

        for (GroundMap.Bomb bomb : mGroundMap.mBombs) {
            // An unexploded bomb shows as a single icon; an exploding one paints the crash image
            // over its whole square.
            if (bomb.radius == 0) {
                drawImage(canvas, (bomb.reach == 1 ? ImageType.SMALL_BOMB : ImageType.BOMB)
                        .toBitmap(), left + (bomb.gx - mPlayer.gx) * size,
                        top + (bomb.gy - mPlayer.gy) * size);
                continue;
            }
            Bitmap crash = (frame == 0 ? ImageType.CRASH : ImageType.CRASH2).toBitmap();
            for (int x = bomb.gx - bomb.radius; x <= bomb.gx + bomb.radius; x++) {
                for (int y = bomb.gy - bomb.radius; y <= bomb.gy + bomb.radius; y++) {
                    drawImage(canvas, crash, left + (x - mPlayer.gx) * size,
                            top + (y - mPlayer.gy) * size);
                }
            }
        }

        // One Transformation and one value array serve every monster in this pass.
        Transformation transformation = new Transformation();
        float[] values = new float[9];
        for (Monster monster : mGroundMap.getMonsters()) {
            int dx = monster.gx - mPlayer.gx;
            int dy = monster.gy - mPlayer.gy;
            boolean lit = Math.abs(dx) <= sight && Math.abs(dy) <= sight;
            // Monsters show in sight or under the x-ray object effect, and an invisible one also
            // needs the player's sensitive eye.
            if (!(lit || s.xrayObjectCount > 0)
                    || (monster.attrInvisible && !mPlayer.hasSensitiveEye())) {
                continue;
            }
            float shiftX = 0;
            float shiftY = 0;
            // A running animation shifts the sprite by its translation; once it has finished, it
            // is dropped.
            if (monster.mAnimation != null) {
                if (monster.mAnimation.getTransformation(
                        AnimationUtils.currentAnimationTimeMillis(), transformation)) {
                    transformation.getMatrix().getValues(values);
                    shiftX = values[Matrix.MTRANS_X];
                    shiftY = values[Matrix.MTRANS_Y];
                } else {
                    monster.mAnimation = null;
                }
            }
            drawImage(canvas, monster.getImage(ImageManager.getInstance(), frame),
                    (int) (left + dx * size + shiftX), (int) (top + dy * size + shiftY));
        }

        // The player is drawn last, on top, in the center cell.
        drawImage(canvas, (frame == 0 ? ImageType.FIGHTER : ImageType.FIGHTER2).toBitmap(),
                left, top);
    }

    private void drawImage(Canvas canvas, Bitmap bitmap, int x, int y) {
        // Each bitmap is scaled to fill exactly one cell.
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + mCellSize, y + mCellSize), null);
    }
}
