/*
 * Holds per-type monster data, which init loads once from an XML resource and a CSV asset into
 * static arrays indexed by MonsterType ordinal, plus per-instance state that copies those values
 * and drives one monster. On each acting tick the caller runs doTick. It weighs the tick, the
 * distance to the player and the map cells, then returns an Action for idle, wake, dig, step or
 * attack. doTick sets the attack and move turn flags that move reads, so move only attacks or
 * steps on a matching turn. createWondering and the constructor read the static tables, so init
 * must run before either.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.traque.hack.R;

/**
 * 
 *         このクラスは静的な情報と、行動に関する情報を兼ね備えているので変な構造です。
 */
public class Monster {
	// TODO: レベル計算（神経衰弱）
	// TODO: 毒攻撃
	// HP drain

	/*
	 * モンスターの動き 自分の視野にはいったら突っ込んでくる。
	 */

	public static enum MonsterType {
		/**
		 * Ordinals index every static table; MAX is only the count used to size the arrays, and
		 * NULL has a slot that is filled only if the data files name it.
		 */
		NULL, SHLIME, UNDEAD, BUG, MIMIC, PHANTOM, UNICORN, MUSHROOM, BRICK_MONSTER, SAND_SHLIME, BABY_DRAGON, FLOATING_EYE, MAX,
	};

	/**
	 * 画像ファイルのenum
	 */
	public static ImageType[] IMAGE_INDEX;
	/**
	 * モンスター名称
	 */
	public static String[] DISPLAY_NAMES;

	// 属性
	/** 経験値取得レベル */
	public static int[] ATTR_EXP_LEVELS;
	/** 移動速度 （少ない程早い) */
	public static int[] ATTR_MOVE_SPEED;
	/** 攻撃頻度（ 少ない程早い ） */
	public static int[] ATTR_ATTACK_SPEED;
	/** 体力 */
	public static int[] ATTR_ENDURANCE;
	/** 攻撃力1 */
	public static int[] ATTR_DAMAGE_BASE;
	/** 攻撃力2 */
	public static int[] ATTR_DAMAGE_RANDOM;
	/** 破壊力 */
	public static int[] ATTR_BREAK_WALL;
	/** 痕跡探知 */
	public static int[] ATTR_TRACE;
	/** 栄養 (食べ物の場合） */
	public static int[] ATTR_FOOD;

	/**
	 * WONDER割合
	 */
	public static int[][] WONDERING_TABLE;

    // 動的フィールド

    /** 体力 */
	public int endurance = 100;
	/** 睡眠状態 */
	public boolean sleep = false;

	/**
	 * キャッシュ済みの画像
	 */
	public Bitmap[] bmp = new Bitmap[2];

	/** 移動速度 */
    public int attrMoveSpeed = 20;
    /** 攻撃頻度 */
    public int attrAttackSpeed;
    /** 攻撃力(基本値) */
    public int attrAttackBase;
    /** 攻撃力(ランダム値) */
    public int attrAttackRandom;
    /** 経験値取得レベル */
    public int attrExpLevel;
	/** 破壊力 */
	public int attrBreakWall = 0;
	/** 痕跡探知 */
	public int attrTrace;
	/** 姿の見えないモンスター */
    public boolean attrInvisible;

	/** 痕跡計算フィックス */
	public int attrTickFix = (int) (Math.random() * 3000);

	public int gx;
	public int gy;

    /**
     * Set by move to the lunge or slide for the last action, or to null when a step ends too far
     * from the player to animate.
     */
    public Animation mAnimation;
    public int seekCount = -1;
	/**
	 * Facing that seek tries first to keep walking straight; move rewrites it on every attempt
	 * that passes the bounds, occupancy and wall checks.
	 */
	public Direction direction = Direction.atRandom();
	/**
	 * Which way seek turns when blocked; seek flips it with 30% odds when straight ahead and both
	 * sides are blocked.
	 */
	public Direction.Type seekRotation = Direction.Type.RIGHT;


	/**
	 * Result of one doTick. IDLE and AWAKE are shared instances, while move and dig build a fresh
	 * one per result. isIdle ignores awake, so AWAKE also reports idle.
	 */
	public static class Action {
		public static final Action IDLE = new Action();
		public static final Action AWAKE = new Action() {
			{
				awake = true;
			}
		};
		boolean attack = false;
		boolean move = false;
		boolean awake;
		public boolean breakWall;
		int damage;
		public boolean isIdle() {
			return !attack && !move && !breakWall;
		}
		@Override
		public String toString() {
			// Omits breakWall and awake, so dig and wake results print as Action[].
			return "Action[" + (attack ? "Attack" : "") + (move ? "Move" : "") + "]";
		}
	}

	GroundMap mGroundMap;
	Player mPlayer;
	public MonsterType monsterType;
	/**
	 * Both flags are set at the start of each doTick and read by move, which attacks only on an
	 * attack turn and steps only on a move turn.
	 */
	private boolean mAttackTurn = false;
	private boolean mMoveTurn = false;

	Monster() {
	}

	/**
	 * Requires init to have filled the static tables; resetAttribute copies the type's stats, then
	 * endurance starts at the type's full value.
	 */
	public Monster(int gx, int gy, MonsterType type, GroundMap map, Player player) {
		this.gx = gx;
		this.gy = gy;
		this.mGroundMap = map;
		mPlayer = player;
		monsterType = type;

		resetAttribute();

		// initialize paraemters
		endurance = ATTR_ENDURANCE[monsterType.ordinal()];
	}

	/**
	 * Fills every static table in two passes: the XML pass gives display names and two image types
	 * per monster, the CSV pass gives stats and wander weights. Any parse, lookup or I/O failure
	 * is rethrown as a RuntimeException, so one bad entry stops loading.
	 */
	public static void init(Context context) {
		int monsterCount = MonsterType.MAX.ordinal();
		// Two image entries per type, at ordinal*2 and ordinal*2+1, one per animation frame read
		// by getImage.
		IMAGE_INDEX = new ImageType[monsterCount * 2];
		DISPLAY_NAMES = new String[monsterCount];
		ATTR_EXP_LEVELS = new int[monsterCount];
		ATTR_MOVE_SPEED = new int[monsterCount];
		ATTR_ATTACK_SPEED = new int[monsterCount];
		ATTR_ENDURANCE = new int[monsterCount];
		ATTR_DAMAGE_BASE = new int[monsterCount];
		ATTR_DAMAGE_RANDOM = new int[monsterCount];
		ATTR_BREAK_WALL = new int[monsterCount];
		ATTR_TRACE = new int[monsterCount];
		ATTR_FOOD = new int[monsterCount];
		// 25 columns, one wander weight for each level from 1 to 25, as read by createWondering.
		WONDERING_TABLE = new int[monsterCount][25];

		try {
			XmlResourceParser parser = context.getResources().getXml(R.xml.monsters);
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				if (eventType == XmlResourceParser.START_TAG && "monster".equals(parser.getName())) {

					String name = parser.getAttributeValue(null, "name");
					Utils.log("Loading Monster: " + name);

					String displayName = context.getString(parser.getAttributeResourceValue(null, "displayName", 0));

					// TODO parserからListでとってきたほうがいいんじゃない？
					String anim1 = parser.getAttributeValue(null, "anim1");
					String anim2 = parser.getAttributeValue(null, "anim2");

					// valueOf throws for a name that is not a MonsterType constant, which aborts
					// init.
					MonsterType type = MonsterType.valueOf(name);
					IMAGE_INDEX[type.ordinal() * 2] = ImageType.valueOf(anim1);
					IMAGE_INDEX[type.ordinal() * 2 + 1] = ImageType.valueOf(anim2);
					DISPLAY_NAMES[type.ordinal()] = displayName;

				}
				eventType = parser.next();
			}
			parser.close();

			// CSVよみこみ
			InputStream is = context.getAssets().open("monster_distribution.csv");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			reader.readLine(); // skip first line (title line)
			for (;;) {
				String line = reader.readLine();
				if (line == null) // EOF
					break;
				Utils.log("load monster: " + line);
				// Cells are split on every comma with no quote handling. Column 0 is the type name
				// with quotes stripped; columns 1 to 9 are the stats in the order assigned below.
				String[] cells = line.split(",");
				String name = cells[0];
				int index = MonsterType.valueOf(name.replaceAll("\"", "")).ordinal();
				Utils.log("index = " + index);
				ATTR_EXP_LEVELS[index] = Integer.parseInt(cells[1]);
				ATTR_MOVE_SPEED[index] = Integer.parseInt(cells[2]);
				ATTR_ATTACK_SPEED[index] = Integer.parseInt(cells[3]);
				ATTR_ENDURANCE[index] = Integer.parseInt(cells[4]);
				ATTR_DAMAGE_BASE[index] = Integer.parseInt(cells[5]);
				ATTR_DAMAGE_RANDOM[index] = Integer.parseInt(cells[6]);
				ATTR_BREAK_WALL[index] = Integer.parseInt(cells[7]);
				ATTR_TRACE[index] = Integer.parseInt(cells[8]);
				ATTR_FOOD[index] = Integer.parseInt(cells[9]);
				int WANDER_START_INDEX = 10;
				// Columns 10 to 34 hold the level 1 to 25 weights, and a short row or an empty
				// cell gives 0. For example, a row with 12 cells sets levels 1 and 2 and leaves
				// the rest at 0.
				for (int i = 0; i < 25; i++) {
					if (i + WANDER_START_INDEX >= cells.length) {
						WONDERING_TABLE[index][i] = 0;
					} else if (cells[i + WANDER_START_INDEX].length() > 0) {
						WONDERING_TABLE[index][i] = Integer.parseInt(cells[i + WANDER_START_INDEX]);
					} else {
						WONDERING_TABLE[index][i] = 0;
					}
				}
			}
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

    /**
     * 属性をリセットする
     */
    public void resetAttribute() {
        // Copies the type's table values into per-instance fields so one monster's stats can
        // differ from its type; endurance is left alone. attrInvisible is only set here, for
        // UNDEAD and PHANTOM, and is never cleared.
        int index = monsterType.ordinal();
        attrMoveSpeed = ATTR_MOVE_SPEED[index];
        attrAttackSpeed = ATTR_ATTACK_SPEED[index];
        attrAttackBase = ATTR_DAMAGE_BASE[index];
        attrAttackRandom = ATTR_DAMAGE_RANDOM[index];
        attrExpLevel = ATTR_EXP_LEVELS[index];
        attrBreakWall = ATTR_BREAK_WALL[index];
        attrTrace = ATTR_TRACE[index];

		// 特殊モンスターの属性設定
		if (monsterType == MonsterType.UNDEAD) {
			// 不可視
			attrInvisible = true;
		}
		if (monsterType == MonsterType.PHANTOM) {
			// 不可視
			attrInvisible = true;
		}
	}

	/**
	 * モンスター行動を判定する
	 * 
	 * @param tick
	 *            ゲームループごとにインクリメントされる行動数
	 * @return
	 */
	public Action doTick(long tick) {

		Action action = null;
		long originalTick = tick;
		// 痕跡用のTICK補正
		tick += attrTickFix;

		// attrTickFix shifts each monster's schedule so monsters of equal speed do not all act on
		// the same tick. With speed 20 and fix 7, attack turns fall on ticks 13, 33, 53 and so on.
		// A move speed of zero or less never gives a move turn.
		mAttackTurn = tick % attrAttackSpeed == 0;
		mMoveTurn = attrMoveSpeed > 0 ? tick % attrMoveSpeed == 0 : false;

		if (!mAttackTurn && !mMoveTurn) {
			// アクション無し
			return Action.IDLE;
		}

		GroundMap.Cell cell = mGroundMap.getAt(gx, gy);

		if (cell.wallType != GroundMap.WALL_NONE) {
			// 壁の中なので何もしない
			return Action.IDLE;
		}

		// 自分に一番近い位置で動く
		int vx = mPlayer.gx - gx;
		int vy = mPlayer.gy - gy;
		int absx = Math.abs(vx);
		int absy = Math.abs(vy);

		// 接近すると威嚇する
		int dirx = absx == 0 ? 0 : vx / absx;
		// dirx and diry are the sign of each offset, -1, 0 or 1, so the monster steps one cell
		// toward the player on that axis.
		int diry = absy == 0 ? 0 : vy / absy;

		// A sleeper within 2 cells on both axes wakes with 5% odds per acting tick and spends that
		// tick waking; otherwise it stays idle.
		if (sleep && absx <= 2 && absy <= 2) {
			// 威嚇
			if (Math.random() < 0.05) {
				sleep = false;
				action = Action.AWAKE;
				return action;
			}
		}
		if (sleep) {
			return Action.IDLE; // zZZ...
		}
		if (absx > 10 || absy > 10) {
            // 遠すぎる場合は何もしない
			return Action.IDLE;
		}

		// Below 20 endurance, a move turn goes to wandering instead of chasing; if seek finds no
		// step, the normal chase rules still run.
		if (endurance < 20 && mMoveTurn) {
			// 体力がなくなってきた場合はプレイヤーではなく探索移動する
			Action a = seek();
			if (!a.isIdle()) {
				return a;
			}
		}

        // Orthogonally next to the player, a move into the player's cell becomes an attack in
        // move; the remaining 10% falls through to the rules below.
        if ((absx == 0 && absy == 1) || (absx == 1 && absy == 0)) {
            // 隣接。
            GameActivity.mRestingInterrupted = true; //休息中断
            if (Math.random() < 0.9) { // 少し威嚇
                return move(dirx, diry);
            }
		}
		// Diagonal neighbour: the monster steps onto a side cell shared with the player, trying
		// horizontal or vertical first by coin flip, which leaves it orthogonally adjacent.
		if (absx == 1 && absy == 1) {
			// 斜め隣接。
			GameActivity.mRestingInterrupted = true; //休息中断
			if (Math.random() < 0.5) {
				if (movable(dirx, 0)) {
					return move(dirx, 0);
				}
				if (movable(0, diry)) {
					return move(0, diry);
				}
			} else {
				if (movable(0, diry)) {
					return move(0, diry);
				}
				if (movable(dirx, 0)) {
					return move(dirx, 0);
				}
			}
        }
	
		// XXX: 2ずらしの処理も現状は迷路だと更にうまくいかない。
		
		if (absx == 2 && absy == 0) {
			// 2ずらし。ジャンプできるか判定する
			Utils.log("Monster Move: SHORT HOP 1");
			// Player two cells away on the same row. A digger hits the wall between when its
			// endurance is below twice attrBreakWall: with attrBreakWall 30, a wall of 50 drops to
			// 20 on the first dig and is removed on the second. Otherwise the monster steps; if
			// blocked, it moves into a side row whose diagonal and the cell beyond are both open.
			GroundMap.Cell moveTest = moveTest(dirx, 0);
			if (attrBreakWall > 0 && moveTest.wallType == GroundMap.WALL_NORMAL && moveTest.wallEndurance < attrBreakWall * 2) {
				// 破壊できるか、破壊力を超える。
				return dig(dirx, 0);
			}
			action = move(dirx, 0);
			if (action.move) {
				return action;
			}
			if (movable(dirx, -1) && movable(dirx * 2, -1)) {
				action = move(0, -1);
			} else if (movable(dirx, 1) && movable(dirx * 2, 1)) {
				action = move(0, 1);
			}
		}
		if (absx == 0 && absy == 2) {
			// 2ずらし。ジャンプできるか判定する
			Utils.log("Monster Move: SHORT HOP 2");
			// Same as the row case, turned to the column.
			GroundMap.Cell moveTest = moveTest(0, diry);
			if (attrBreakWall > 0 && moveTest.wallType == GroundMap.WALL_NORMAL && moveTest.wallEndurance < attrBreakWall * 2) {
				// 破壊できるか、破壊力を超える。
				return dig(0, diry);
			}
			action = move(0, diry);
			if (action.move) {
				return action;
			}
			if (movable(-1, diry) && movable(-1, diry * 2)) {
				action = move(-1, 0);
			} else if (movable(1, diry) && movable(1, diry * 2)) {
				action = move(1, 0);
			}
		}

		// A side step from the two-cell logic is taken only if it actually moved; a failed one
		// falls through.
		if (action != null && action.move) {
			return action;
		}

		// Uses the unshifted tick: traces are followed only when this cell's trace is at least
		// originalTick - attrTrace (tick 500 and attrTrace 40 need 460 or more). The monster then
		// steps to the neighbour with the highest trace; on a tie it keeps its own cell, so only a
		// strictly higher value pulls it.
		if (cell.trace >= originalTick - attrTrace) {
			// 一定時間内。痕跡が濃いセルに向かって移動する
			long maxTrace = cell.trace;
			GroundMap.Cell maxCell = cell;
			for (GroundMap.Cell tcell : mGroundMap.getNeighbors(cell, true, true)) {
				if (tcell == null) {
					continue;
				}
				if (tcell.trace > maxTrace) {
					maxTrace = tcell.trace;
					maxCell = tcell;
				}
			}
			if (maxCell != cell) {
				Utils.log("Monster Move: Trace: " + maxCell + " from " + cell);
				return move(maxCell.gx - cell.gx, maxCell.gy - cell.gy);
			}
		}

		// Seek runs with 90% odds while within 10 cells, and a distance of exactly 10 on either
		// axis skips it. If seek stays idle, one of the four orthogonal steps is tried at random.
		action = Action.IDLE;

		// 見失うと索敵をはじめる
		if (absx < 10 && absy < 10 && Math.random() < 0.9) {
			action = seek();
		}
		if (!action.isIdle()) {
			return action;
		}

		// ランダムに移動
		int move = (int) (Math.random() * 4);
		switch (move) {
		case 0:
			return move(0, -1);
		case 1:
			return move(0, +1);
		case 2:
			return move(-1, 0);
		case 3:
			return move(+1, 0);
		}

		return Action.IDLE;
	}

	/**
	 * The four constants are compared by identity, so only UP, DOWN, LEFT and RIGHT work with
	 * nextOf. They must stay declared above RIGHT_HAND and LEFT_HAND, because static fields
	 * initialize in text order and the arrays would otherwise hold nulls.
	 */
	static class Direction {
		int dirX;
		int dirY;

		private Direction(int x, int y) {
			this.dirX = x;
			this.dirY = y;
		}

		static Direction UP = new Direction(0, -1);
		static Direction DOWN = new Direction(0, 1);
		static Direction LEFT = new Direction(-1, 0);
		static Direction RIGHT = new Direction(1, 0);

		enum Type {
			RIGHT, LEFT
		};
		Direction nextOf(Type rotation) {
			Direction result = null;
			switch (rotation) {
			case RIGHT:
				result = nextRightHand();
				break;
			case LEFT:
				result = nextLeftHand();
				break;
			}
			return result;
		}
		/**
		 * prevOf is nextOf for the other rotation: from RIGHT with a RIGHT rotation, nextOf gives
		 * DOWN and prevOf gives UP.
		 */
		Direction prevOf(Type rotation) {
			Direction result = null;
			switch (rotation) {
			case RIGHT:
				result = nextLeftHand();
				break;
			case LEFT:
				result = nextRightHand();
				break;
			}
			return result;
		}

		Direction nextRightHand() {
			return nextOf(RIGHT_HAND);
		}
		Direction nextLeftHand() {
			return nextOf(LEFT_HAND);
		}
		/**
		 * Finds this constant by identity and returns the next entry, wrapping after four; an
		 * object not in the array is treated as index 0.
		 */
		Direction nextOf(Direction[] array) {
			int currentIndex = 0;
			for (int i = 0; i < array.length; i++) {
				if (array[i] == this) {
					currentIndex = i;
					break;
				}
			}
			return array[(currentIndex + 1) % 4];
		}

		public static Direction atRandom() {
			return RIGHT_HAND[(int) (Math.random() * 4)];
		}

		/**
		 * RIGHT_HAND steps RIGHT, DOWN, LEFT, UP. Each LEFT_HAND successor is a RIGHT_HAND
		 * predecessor, so the two arrays turn opposite ways.
		 */
		static Direction[] RIGHT_HAND = new Direction[] {
                RIGHT,DOWN,LEFT,UP
        };
		static Direction[] LEFT_HAND = new Direction[] {
                LEFT,DOWN,RIGHT,UP
        };
		/**
		 * Only the sign along one axis matters; a zero or diagonal move throws, so callers of move
		 * must give exactly one nonzero offset.
		 */
		public static Direction of(int moveX, int moveY) {
			if (moveX < 0 && moveY == 0) {
				return LEFT;
			} else if (moveX > 0 && moveY == 0) {
				return RIGHT;
			} else if (moveX == 0 && moveY < 0) {
				return UP;
			} else if (moveX == 0 && moveY > 0) {
				return DOWN;
			}
			throw new RuntimeException("unknown direction: " + moveX + "," + moveY);
		}

		@Override
		public String toString() {
			return "Direction[" + dirX + "," + dirY + "]";
		}
		/**
		 * Two left-hand turns: RIGHT becomes UP, then LEFT.
		 */
		public Direction opposite() {
			Utils.log("Monster: turn away");
			return this.nextLeftHand().nextLeftHand();
		}
	}
	/**
	 * Keeps going straight when possible, else turns to the prevOf side, else to the nextOf side,
	 * saving the new facing. When all three are blocked it faces two nextOf turns from the current
	 * facing, which is straight back, and tries that step; the facing changes even if the step
	 * fails.
	 */
	private Action seek() {
		Direction dir = direction;

		Direction left = dir.prevOf(seekRotation);
		Direction right = dir.nextOf(seekRotation);
		Action action;
		if (movable(dir.dirX, dir.dirY)) {
			action = move(dir.dirX, dir.dirY);
		} else if (movable(left.dirX, left.dirY)) {
			dir = left;
			direction = dir;
			action = move(dir.dirX, dir.dirY);
		} else if (movable(right.dirX, right.dirY)) {
			dir = right;
			direction = dir;
			action = move(dir.dirX, dir.dirY);
		} else {
			Direction next = right.nextOf(seekRotation);

			dir = next;
			direction = next;
			// スパイラル軌道も考えるべきだが
			// 今は同じ方向に向いやすくする程度の意味
			if (Math.random() < 0.3) {
				seekRotation = seekRotation == Direction.Type.RIGHT ? Direction.Type.LEFT : Direction.Type.RIGHT;
			}
			action = move(dir.dirX, dir.dirY);
		}
		return action;
	}

	/**
	 * 掘削する
	 * 
	 * @param moveX
	 * @param moveY
	 * @return
	 */
	private Action dig(int moveX, int moveY) {
		// Lowers the target wall by attrBreakWall and clears it at zero or below; the monster
		// stays put, and the result carries only breakWall.
		Action action = new Action();

		// TODO 掘削の音／掘削後の部屋unlock
		GroundMap.Cell cell = moveTest(moveX, moveY);
		cell.wallEndurance -= attrBreakWall;
		if (cell.wallEndurance <= 0) {
			cell.wallEndurance = 0;
			cell.wallType = GroundMap.WALL_NONE;
		}
		action.breakWall = true;
		return action;
	}

	public GroundMap.Cell moveTest(int moveX, int moveY) {
		return mGroundMap.getAt(gx + moveX, gy + moveY);
	}

	/**
	 * A null cell, a wall, another monster or a hidden way all block.
	 */
	public boolean movable(int moveX, int moveY) {
		GroundMap.Cell cell = moveTest(moveX, moveY);
		if (cell == null) {
			return false;
		}
		Monster mons = mGroundMap.getMonsterAt(gx + moveX, gy + moveY);
		return cell.wallType == GroundMap.WALL_NONE
				&& cell.objectType != GroundMap.OBJ_HIDDEN_WAY
				&& mons == null;
	}

	/**
	 * Checks run in order: no endurance, off the map, another monster, wall. Any of them returns
	 * IDLE before the facing changes. Past them the facing is updated even if the turn flag then
	 * refuses the action. A step into the player's cell is an attack and leaves gx and gy
	 * unchanged.
	 */
	public Action move(int moveX, int moveY) {
		// 動けないモンスターは移動しない
		if (endurance <= 0) {
			return Action.IDLE;
		}

		int destGx = gx + moveX;
		int destGy = gy + moveY;

		// is in map?
		if (destGx < 0 || destGx >= mGroundMap.getWidth()) {
			// out
			return Action.IDLE;
		}
		if (destGy < 0 || destGy >= mGroundMap.getHeight()) {
			// out
			return Action.IDLE;
		}

		Monster mons = mGroundMap.getMonsterAt(destGx, destGy);
		if (mons != null) {
			// 違うモンスター
			return Action.IDLE;
		}

		GroundMap.Cell cell = mGroundMap.getAt(destGx, destGy);
		if (cell.wallType != GroundMap.WALL_NONE) {
			return Action.IDLE;
		}

		// 向きを入れ替える
		direction = Direction.of(moveX, moveY);

		Action action = new Action();
		// do action
		if (destGx == mPlayer.gx && destGy == mPlayer.gy) {
			if (!mAttackTurn ) {
				return Action.IDLE;
			}

			// 攻撃
			AnimationSet lunge = new AnimationSet(false);
			// The lunge reaches half a cell toward the player in 100 ms.
			Animation out = new TranslateAnimation(0, moveX * GameActivity.mCellSize / 2.0F, 0,
					moveY * GameActivity.mCellSize / 2.0F);
			out.setDuration(100);
			// back starts when out ends and adds to the half cell that out holds, so it slides back.
			Animation back = new TranslateAnimation(0, -moveX * GameActivity.mCellSize / 2.0F, 0, -moveY
					* GameActivity.mCellSize / 2.0F);
			back.setDuration(200);
			back.setStartOffset(100);
			lunge.addAnimation(out);
			lunge.addAnimation(back);
			mAnimation = lunge;
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.initialize(0, 0, 0, 0);
			action.attack = true;
			action.damage = calcDamage();
		} else {
			if (!mMoveTurn) {
				return Action.IDLE;
			}

			if (gx == destGx && gy == destGy) {
				// fail to move for unknow reason
				return Action.IDLE;
			}

			gx = destGx;
			gy = destGy;
			// 一定距離以内ならアニメーションする。
			if (Math.abs(gx - mPlayer.gx) < 3 && Math.abs(gy - mPlayer.gy) < 3) {
				// gx and gy already hold the new cell, so the slide starts one cell back at the
				// old cell and ends at zero offset. Only steps that end within 2 cells of the
				// player on both axes animate.
				mAnimation = new TranslateAnimation(-moveX * GameActivity.mCellSize, 0, -moveY * GameActivity.mCellSize, 0);
				mAnimation.setDuration(200);
				mAnimation.setInterpolator(new LinearInterpolator());
				mAnimation.initialize(0, 0, 0, 0);
				Utils.log("monster: anim start: " + gx + "," + gy + " " + this);
			} else {
				// no animation
				mAnimation = null;
			}
			action.move = true;
		}

		return action;
	}

	/**
	 * Truncation gives damage from attrAttackBase to attrAttackBase + attrAttackRandom - 1 for
	 * positive values; for example, base 3 and random 4 give 3 to 6.
	 */
	private int calcDamage() {
		Utils.log("attack: r" + attrAttackRandom + " + " + attrAttackBase);
		return (int) (Math.random() * attrAttackRandom + attrAttackBase);
	}

	public Bitmap getImage(ImageManager mgr, int frameNo) {
		// Each frame's bitmap is fetched once and cached on the instance, so frameNo must be 0 or
		// 1. A sleeping monster still loads the requested frame but always shows frame 0.
		if (bmp[frameNo] == null) {
			bmp[frameNo] = mgr.getImage(IMAGE_INDEX[monsterType.ordinal() * 2 + frameNo]);
		}
		return sleep ? bmp[0] : bmp[frameNo];
	}

	public int getExp(int monsLevel, int playerLevel) {
		// Each gap is counted from one below the player's level and floored at zero, and the
		// type's exp level counts twice. Monster level 5, exp level 4 and player level 3 give 3 +
		// 2 + 2 = 7; any level at or below the player's level minus one adds 0.
		int difd = monsLevel - playerLevel + 1;
		int difm = attrExpLevel - playerLevel + 1;
		if (difd < 0) {
			difd = 0;
		}
		if (difm < 0) {
			difm = 0;
		}

		// TODO 神経衰弱
		return difd + difm + difm;
	}

	/**
	 * Static weighted list for the last level built; the starting level 0 makes the first call
	 * with a positive level build it.
	 */
	private static List<Integer> mWonderingCache;
	private static int mWonderingCacheLevel = 0;

	/**
	 * WONDERしているモンスターを生成
	 * 
	 * @param level
	 * @param gx
	 * @param gy
	 * @param map
	 * @param player
	 * @return
	 */
	public static Monster createWondering(int level, int gx, int gy, GroundMap map, Player player) {
		// Each type index appears in the list as many times as its weight for the level, so a
		// uniform pick is weighted. Weights of 3 for SHLIME and 1 for BUG give a list of four, and
		// SHLIME is picked 75% of the time. Levels above 25 use column 25. At least one nonzero
		// weight is needed for that level, or picking from the empty list throws.
		List<Integer> list = mWonderingCache;
		if (mWonderingCacheLevel != level) {
			list = new ArrayList<Integer>();
			if (level > 25) {
                level = 25;
            }
            for (int i = 0; i < MonsterType.MAX.ordinal(); i++) {
				int count = WONDERING_TABLE[i][level - 1];
                for (int k = 0; k < count; k++) {
                    list.add(i);
                }
			}
			Utils.log("WONDERING: " + list);
			mWonderingCacheLevel = level;
			mWonderingCache = list;
		}
		int selectMonsterIndex = list.get((int) (Math.random() * list.size()));

		// モンスターを生成
		MonsterType type = MonsterType.values()[selectMonsterIndex];
		return new Monster(gx, gy, type, map, player);
	}

	/**
	 * 食べ物の場合に食欲回復するパラメータ
	 * 
	 * @param type
	 * @return
	 */
	public static int getFoodValue(int type) {
		// type is a MonsterType ordinal.
		return getFoodValue(MonsterType.values()[type]);
	}

    public static int getFoodValue(MonsterType type) {
		return ATTR_FOOD[type.ordinal()];
    }

	public int getFoodValue() {
		return getFoodValue(monsterType);
	}

	public String getDisplayName() {
		return DISPLAY_NAMES[monsterType.ordinal()];
	}

}
