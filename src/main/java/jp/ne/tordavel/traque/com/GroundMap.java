/*
 * Holds one grid-based dungeon floor, builds its layout from the level and route, and saves or
 * restores every created floor as text files. Each floor gets an id and is registered in a static
 * id-to-map table; persistence walks that table, and cells link to other floors through its ids. A
 * new floor's constructor calls init, which picks a level-0 room, a quest floor, the level-20
 * floor, a small pilgrimage floor or the Generator's rooms joined by corridors. Callers then use
 * enterPlayer to place the player, getBitmap for a minimap and questCheck once the monsters are
 * gone. write stores the shared state in one file and one floor in its own file, and read rebuilds
 * the registry from the shared file and one file per listed floor.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.ne.tordavel.traque.hack.R;

public class GroundMap {
	/**
	 * Empty margin in pixels around the grid in the minimap; a cell (x, y) is drawn at (x + 8, y +
	 * 8).
	 */
	public static final int BITMAP_PADDING = 8;

	/**
	 * Route ids stored in mRouteId and Cell.nextRouteId. Route 0 is the main path, and each other
	 * id matches one pair of existence and completion flags set by the createPilgrimage methods
	 * and questCheck.
	 */
	public static final int ROUTE_NORMAL = 0;
	public static final int ROUTE_PILGRIMAGE = 1;
	public static final int ROUTE_PILGRIMAGE2 = 2;
	public static final int ROUTE_PILGRIMAGE3 = 3;
	public static final int ROUTE_PILGRIMAGE4 = 4;

	/**
	 * Indexed directly by Cell.wallType, so its order must stay WALL_NONE, WALL_NORMAL, WALL_DOOR
	 * (0, 1, 2).
	 */
	public static ImageType[] WALL_IMAGE_INDEX = { ImageType.GROUND,
			ImageType.WALL, ImageType.DOOR };

	/**
	 * Indexed by Cell.objectType in OBJ_* order. Entry 0 is null, so a cell with no object has no
	 * object image; the water vein and the bomb trap both use TRANSPARENT, and a hidden way uses
	 * the wall image.
	 */
	public static ImageType[] OBJ_IMAGE_INDEX = { null,
			ImageType.STAIR_DOWN, ImageType.STAIR_UP, ImageType.STONE_NORMAL,
			ImageType.SPRING, ImageType.TRANSPARENT, ImageType.WALL,
			ImageType.TRANSPARENT };

	public static final int WALL_NONE = 0;
	public static final int WALL_NORMAL = 1;
	public static final int WALL_DOOR = 2;

	public static final int OBJ_NONE = 0;
	public static final int OBJ_STAIR_DOWN = 1;
	public static final int OBJ_STAIR_UP = 2;
	public static final int OBJ_STONE_NORMAL = 3;
	public static final int OBJ_SPRING = 4;
	public static final int OBJ_WATER_VEIN = 5;
	public static final int OBJ_HIDDEN_WAY = 6;
	public static final int OBJ_TRAP_BOMB = 7;

	/**
	 * Value of mFloorId for the fixed level-20 floor, tested by enterPlayer and isFloorId; 0 is an
	 * ordinary floor.
	 */
	public static final int FLOOR_BIGQUEST = 1;

	/**
	 * Highest id handed out so far. manageNew assigns the next one, and read raises it to the
	 * largest loaded id so new floors do not reuse a saved id.
	 */
	private static int sGroundMapMaxId = 0;
	/**
	 * Registry of every floor by id, shared by all instances: write iterates it, read clears and
	 * refills it, and saved nextMap ids resolve through it.
	 */
	private static HashMap<Integer, GroundMap> sGroundMap = new HashMap<Integer, GroundMap>();
	private int mMapId;
	private int mLevel;
	private int mWidth;
	private int mHeight;
	private Cell[][] mCells;
	private Player mPlayer;
	private Bitmap mBitmap;
	/**
	 * Entry point for the player on this floor, with -1 meaning unset. enterPlayer stores the
	 * player's position here when they leave, so a return by stairs lands them on the same cell.
	 */
	private int mPlayerX = -1;
	private int mPlayerY = -1;
	private boolean mQuestMode;
	private int mRouteId;
	/**
	 * One-shot entry text; getMessageWhenEnter hands it out once and resets it to empty.
	 */
	private String mMessageWhenEnter = "";
	private List<Monster> mMonsters = new ArrayList<Monster>();
	private int mFloorId;
	public List<Bomb> mBombs = new ArrayList<Bomb>();

	/**
	 * Shell used only when loading: it registers under the saved id without touching
	 * sGroundMapMaxId, and leaves mCells full of nulls for read to fill.
	 */
	public GroundMap(int id, int level, int width, int height, int playerX,
			int playerY) {
		mMapId = id;
		mLevel = level;
		mWidth = width;
		mHeight = height;
		mPlayerX = playerX;
		mPlayerY = playerY;
		mCells = new Cell[width][height];

		sGroundMap.put(id, this);
	}

	/**
	 * manageNew must run first so the floor has an id and is registered before init. mPlayer and
	 * mLevel are also set before init because the builders read them: the level chooses the layout
	 * and the player's flags gate the pilgrimage stair.
	 */
	public GroundMap(Player player, int level, Context context,
			GroundMap fromMap, Cell fromCell) {
		manageNew(this);
		mPlayer = player;
		mLevel = level;
		init(context, fromMap, fromCell);
	}

	/**
	 * Ids grow by one from the current maximum; for example, after loading ids 1 to 4, the next
	 * new floor gets 5.
	 */
	private static void manageNew(GroundMap newMap) {
		int nextId = sGroundMapMaxId + 1;
		newMap.mMapId = nextId;
		sGroundMap.put(nextId, newMap);
		sGroundMapMaxId = nextId;
	}

	/**
	 * Writes <stateName>.dat as text lines in this order: format version, ten magic counters,
	 * floor count with one header line per floor, the player line, the treasure identify flags and
	 * names, and the player's treasures. It then writes only targetMap's cell file. The field
	 * order must match read exactly.
	 */
	public static void write(GameActivity context, String stateName,
			GroundMap targetMap) {
		Utils.log("saving state: " + stateName + " level " + targetMap.mLevel);
		FileOutputStream stream;

		try {
			stream = context.openFileOutput(stateName + ".dat",
					Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(stateName + " not found");
		}

		PrintWriter writer = new PrintWriter(stream);

		// Format version; read parses and logs it.
		writer.println(1);

		GameActivity.MagicStatus magicStatus = context.mMagicStatus;
		// Each counter is followed by a comma. String.split drops the trailing empty field, so
		// read gets back exactly ten values.
		writer.print(magicStatus.mapObjectCount);
		writer.print(",");
		writer.print(magicStatus.shieldCount);
		writer.print(",");
		writer.print(magicStatus.xrayObjectCount);
		writer.print(",");
		writer.print(magicStatus.xrayWallCount);
		writer.print(",");
		writer.print(magicStatus.mapWallCount);
		writer.print(",");
		writer.print(magicStatus.paralysisCount);
		writer.print(",");
		writer.print(magicStatus.blindEyeCount);
		writer.print(",");
		writer.print(magicStatus.sleepCount);
		writer.print(",");
		writer.print(magicStatus.speedUpCount);
		writer.print(",");
		writer.print(magicStatus.slowDownCount);
		writer.print(",");
		writer.println();

		// The player line uses the Player held by whichever floor the loop visits last.
		Player player = null;

		writer.println(sGroundMap.size());

		// Per-floor header: id, level, width, height, stored player x and y, quest flag as 1 or 0,
		// route id and floor id. read passes the first six to the loading constructor.
		for (GroundMap map : sGroundMap.values()) {
			writer.print(map.mMapId);
			writer.print(",");
			writer.print(map.mLevel);
			writer.print(",");
			writer.print(map.mWidth);
			writer.print(",");
			writer.print(map.mHeight);
			writer.print(",");
			writer.print(map.mPlayerX);
			writer.print(",");
			writer.print(map.mPlayerY);
			writer.print(",");
			writer.print(map.mQuestMode ? 1 : 0);
			writer.print(",");
			writer.print(map.mRouteId);
			writer.print(",");
			writer.print(map.mFloorId);
			writer.print(",");
			writer.println();

			player = map.mPlayer;
		}

		writer.print(player.level);
		writer.print(",");
		writer.print(player.exp);
		writer.print(",");
		writer.print(player.energy);
		writer.print(",");
		writer.print(player.gold);
		writer.print(",");
		writer.print(player.gx);
		writer.print(",");
		writer.print(player.gy);
		writer.print(",");
		writer.print(player.torch);
		writer.print(",");
		writer.print(player.torch2);
		writer.print(",");
		writer.print(player.restCount);
		writer.print(",");
		// Column 9 is the id of the floor the game is currently on, not a player field; read uses
		// it to choose which loaded floor to return.
		writer.print(context.mGroundMap.mMapId);
		writer.print(",");
		writer.print(player.scoreMaxLevel);
		writer.print(",");
		writer.print(player.scoreDefeated);
		writer.print(",");
		writer.print(player.scorePickedUp);
		writer.print(",");
		writer.print(player.flags);
		writer.print(",");
		writer.print(player.stomach);
		writer.print(",");
		writer.println();

		// The type count is written once, followed by one identify flag per type starting at index
		// 1. Index 0 is skipped here and in the name loop, matching read.
		writer.println(Treasure.TreasureType.MAX.ordinal());
		for (int i = 1; i < Treasure.TreasureType.MAX.ordinal(); i++) {
			writer.println(Treasure.sNameIdentifyTable[i] ? 1 : 0);
		}

		for (int i = 1; i < Treasure.sIndifiniteNames.length; i++) {
			writer.println(Treasure.sIndifiniteNames[i]);
		}

		// Each treasure line holds the type ordinal, value, identified as 1 or 0, and the curse
		// ordinal, with no trailing comma.
		writer.println(player.treasures.size());
		for (Treasure tre : player.treasures) {
			writer.print(tre.type.ordinal());
			writer.print(",");
			writer.print(tre.value);
			writer.print(",");
			writer.print(tre.identified ? 1 : 0);
			writer.print(",");
			writer.print(tre.curseType.ordinal());
			writer.println();
		}
		writer.close();

		// Only the target floor's cell file is rewritten here; the files of other floors stay as
		// last written.
		writeMap(context, stateName, targetMap);
	}

	/**
	 * Writes <stateName>_<id>.dat with one line per cell in row order (y outer, x inner), then a
	 * monster count and one line per monster. A link to another floor is stored as that floor's
	 * id, and 0 means none, because assigned ids are at least 1.
	 */
	private static void writeMap(Context context, String stateName, GroundMap map) {
		FileOutputStream stream;

		try {
			stream = context.openFileOutput(
					stateName + "_" + map.mMapId + ".dat", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(stateName + " not found");
		}

		PrintWriter writer = new PrintWriter(stream);

		for (int y = 0; y < map.mHeight; y++) {
			for (int x = 0; x < map.mWidth; x++) {
				Cell cell = map.getAt(x, y);
				writer.print(cell.gx);
				writer.print(",");
				writer.print(cell.gy);
				writer.print(",");
				writer.print(cell.wallType);
				writer.print(",");
				writer.print(cell.wallEndurance);
				writer.print(",");
				writer.print(cell.objectType);
				writer.print(",");
				writer.print(cell.treasureType);
				writer.print(",");
				writer.print(cell.treasureOpened ? 1 : 0);
				writer.print(",");
				writer.print(cell.nextMap == null ? 0 : cell.nextMap.mMapId);
				writer.print(",");
				writer.print(cell.nextRouteId);
				writer.print(",");
				writer.print(cell.trace);
				writer.print(",");
				writer.print(cell.corpseType);
				writer.print(",");
				writer.print(cell.corpseSince);
				writer.print(",");
				writer.println();
			}
		}

		writer.println(map.mMonsters.size());
		for (Monster monster : map.mMonsters) {
			writer.print(monster.monsterType.ordinal());
			writer.print(",");
			writer.print(monster.gx);
			writer.print(",");
			writer.print(monster.gy);
			writer.print(",");
			writer.print(monster.endurance);
			writer.print(",");
			writer.println();
		}
		writer.close();
	}

	/**
	 * Samples random cells, up to width*height/2 draws, and returns the first that passes every
	 * requested check. It can return null even when a free cell exists; for example, a 4x4 floor
	 * gets only 8 draws. The player check compares against the player's current coordinates.
	 */
	public Cell getEmptyCell(boolean checkObject, boolean checkWall,
			boolean checkMonster, boolean checkPlayer) {
		int max = mWidth * mHeight / 2;

		for (int i = 0; i < max; i++) {
			int cx = (int) (Math.random() * mWidth);
			int cy = (int) (Math.random() * mHeight);
			Cell at = getAt(cx, cy);
			if (checkObject && at.objectType != OBJ_NONE) {
				continue;
			}
			if (checkWall && at.wallType != WALL_NONE) {
				continue;
			}
			if (checkMonster && getMonsterAt(cx, cy) != null) {
				continue;
			}
			if (checkPlayer && mPlayer.gx == cx && mPlayer.gy == cy) {
				continue;
			}
			return at;
		}
		return null;
	}

	/**
	 * The route comes from the stair the player took, and no stair means the main route. Branch
	 * order matters: level 0 comes first, then level 20 on route 0, then every fifth main-route
	 * level as a quest floor. For example, level 15 on route 0 is a quest and level 20 is the big
	 * quest. A pilgrimage route gets the small floor only when the previous floor was also off the
	 * main path, with 15% chance or always past level 30. Every other case goes through Generator.
	 */
	public void init(Context context, GroundMap fromMap, Cell fromCell) {
		mRouteId = fromCell != null ? fromCell.nextRouteId : 0;
		if (GameActivity.mDebugGame) {
			log("GroundMap#init: "
					+ " mLevel = "
					+ mLevel
					+ " mRouteId = "
					+ mRouteId
					+ " fromCell.nextRouteId = "
					+ (fromCell != null ? fromCell.nextRouteId : "NULL")
					+ " fromMap.mRouteId = "
					+ (fromMap != null ? fromMap.mRouteId : "NULL"));
		}
		if (mLevel == 0) {
			initLevel0(context);
		} else if (mRouteId == ROUTE_NORMAL && mLevel == 20) {
			initBigQuest(context, fromMap, fromCell);
		} else if (mRouteId == ROUTE_NORMAL && mLevel % 5 == 0) {
			initQuest(context, fromMap, fromCell);
		} else if (mRouteId > ROUTE_NORMAL && fromMap.mRouteId != ROUTE_NORMAL
				&& (Math.random() < 0.15 || mLevel > 30)) {
			initPilgrimageFloor(context, fromMap, fromCell);
		} else {
			new Generator(context, fromMap, fromCell);
		}
	}

	/**
	 * Open 20x20 room with no walls or objects. It sets no entry point, so enterPlayer leaves the
	 * player's coordinates as they were.
	 */
	private void initLevel0(Context context) {
		mWidth = 20;
		mHeight = 20;
		mCells = new Cell[mWidth][mHeight];

		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				Cell cell = new Cell();
				cell.gx = x;
				cell.gy = y;
				mCells[x][y] = cell;
			}
		}
	}

	/**
	 * Open 4x4 room holding only a water vein and a stair back up, with the player starting on
	 * that stair. The vein avoids objects, walls and the player's coordinates on the floor being
	 * left.
	 */
	private void initPilgrimageFloor(Context context, GroundMap fromMap,
			Cell fromCell) {
		mWidth = 4;
		mHeight = 4;
		mCells = new Cell[mWidth][mHeight];

		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				Cell cell = new Cell();
				cell.gx = x;
				cell.gy = y;
				mCells[x][y] = cell;
			}
		}

		Cell spring = getEmptyCell(true, true, false, true);
		spring.objectType = OBJ_WATER_VEIN;

		// The up stair leads back to the previous floor and keeps this route id, so climbing stays
		// on the pilgrimage route.
		Cell stairUp = getEmptyCell(true, true, false, false);
		stairUp.objectType = OBJ_STAIR_UP;
		stairUp.nextRouteId = mRouteId;
		stairUp.nextMap = fromMap;

		mPlayerX = stairUp.gx;
		mPlayerY = stairUp.gy;
	}

	private void log(String msg) {
		Utils.log("Level: " + mLevel + "(" + mRouteId + "): " + msg);
	}

	/**
	 * Sets the existence flag and turns a random cell with no object into a down stair for route
	 * 4. Unlike the other three, it does not require the cell to be free of walls.
	 */
	private void createPilgrimage4() {
		mPlayer.setFlag(Player.FLAG_PILGRIMAGE4_EXISTED);
		Cell stairDown = getEmptyCell(true, false, false, true);
		stairDown.objectType = OBJ_STAIR_DOWN;
		stairDown.nextRouteId = ROUTE_PILGRIMAGE4;
		log("Pilgrimage-4 created");
	}

	/**
	 * Same as createPilgrimage but for route 3; the stair goes on a cell with no object and no
	 * wall.
	 */
	private void createPilgrimage3() {
		mPlayer.setFlag(Player.FLAG_PILGRIMAGE3_EXISTED);
		Cell stairDown = getEmptyCell(true, true, false, true);
		stairDown.objectType = OBJ_STAIR_DOWN;
		stairDown.nextRouteId = ROUTE_PILGRIMAGE3;
		log("Pilgrimage-3 created");
	}

	/**
	 * Same as createPilgrimage but for route 2.
	 */
	private void createPilgrimage2() {
		mPlayer.setFlag(Player.FLAG_PILGRIMAGE2_EXISTED);
		Cell stairDown = getEmptyCell(true, true, false, true);
		stairDown.objectType = OBJ_STAIR_DOWN;
		stairDown.nextRouteId = ROUTE_PILGRIMAGE2;
		log("Pilgrimage-2 created");
	}

	/**
	 * Marks the first pilgrimage as existing so Generator stops offering it, then places a down
	 * stair tagged with route 1 on an open cell with no object. The stair's nextMap stays null, so
	 * only the route id goes with it.
	 */
	private void createPilgrimage() {
		mPlayer.setFlag(Player.FLAG_PILGRIMAGE_EXISTED);
		Cell stairDown = getEmptyCell(true, true, false, true);
		stairDown.objectType = OBJ_STAIR_DOWN;
		stairDown.nextRouteId = ROUTE_PILGRIMAGE;
		log("Pilgrimage-1 created");
	}

	/**
	 * Open square whose side grows with depth: level 5 gives 5x5 and level 15 gives 7x7. It holds
	 * level/3 + 2 undead (3 at level 5) and, from level 10, level/4 phantoms (3 at level 15).
	 * mQuestMode stays on until questCheck finds no monsters.
	 */
	private void initQuest(Context context, GroundMap fromMap, Cell fromCell) {
		mMessageWhenEnter = context.getString(R.string.felt_something);
		mQuestMode = true;

		mWidth = mLevel / 5 + 4;
		mHeight = mLevel / 5 + 4;
		mCells = new Cell[mWidth][mHeight];

		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				Cell cell = new Cell();
				cell.gx = x;
				cell.gy = y;
				mCells[x][y] = cell;
			}
		}

		// Placed before the up stair, whose search skips cells that have objects, so the two
		// stairs do not share a cell.
		Cell stairDown = mCells[(int) (Math.random() * mWidth)][(int) (Math
				.random() * mHeight)];
		stairDown.objectType = OBJ_STAIR_DOWN;
		int monsterNum = mLevel / 3 + 2;

		// Each monster starts at (-1, -1) and shuffleMonster moves it to a random cell that no
		// monster holds yet.
		for (int i = 0; i < monsterNum; i++) {
			Monster monster = new Monster(-1, -1, Monster.MonsterType.UNDEAD,
					this, mPlayer);
			shuffleMonster(monster);
			mMonsters.add(monster);
		}
		
		if (mLevel >= 10) {
			monsterNum = mLevel / 4;
			
			for (int i = 0; i < monsterNum; i++) {
				Monster monster = new Monster(-1, -1, Monster.MonsterType.PHANTOM,
						this, mPlayer);
				shuffleMonster(monster);
				mMonsters.add(monster);
			}
		}

		// The up stair avoids objects and walls but not monsters, and the player enters on it.
		Cell stairUp = getEmptyCell(true, true, false, false);
		stairUp.objectType = OBJ_STAIR_UP;
		stairUp.nextRouteId = mRouteId;
		stairUp.nextMap = fromMap;

		mPlayerX = stairUp.gx;
		mPlayerY = stairUp.gy;
	}

	/**
	 * Level-20 main-route floor: a 20x20 open room with a spring on every cell. The up stair
	 * search therefore ignores objects but checks walls, monsters and the player's coordinates.
	 * enterPlayer reshapes this floor once the first pilgrimage is completed.
	 */
	private void initBigQuest(Context context, GroundMap fromMap, Cell fromCell) {
		mFloorId = FLOOR_BIGQUEST;
		mWidth = 20;
		mHeight = 20;
		mCells = new Cell[mWidth][mHeight];

		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				Cell cell = new Cell();
				cell.gx = x;
				cell.gy = y;
				cell.objectType = OBJ_SPRING;
				mCells[x][y] = cell;
			}
		}

		Cell stairUp = getEmptyCell(false, true, true, true);
		stairUp.objectType = OBJ_STAIR_UP;
		stairUp.nextRouteId = mRouteId;
		stairUp.nextMap = fromMap;

		mPlayerX = stairUp.gx;
		mPlayerY = stairUp.gy;
	}

	/**
	 * Keeps drawing random coordinates until no monster stands there, with no limit on tries.
	 * Walls and objects are not checked.
	 */
	private void shuffleMonster(Monster monster) {
		boolean success = false;
		while (!success) {
			int cx = (int) (Math.random() * mWidth);
			int cy = (int) (Math.random() * mHeight);
			if (getMonsterAt(cx, cy) == null) {
				monster.gx = cx;
				monster.gy = cy;
				break;
			}
		}
	}

	/**
	 * Called on arrival. It stores the player's position on the floor being left so a later return
	 * lands there, and raises the deepest-level score only when arriving from another floor. It
	 * then moves the player to this floor's entry point if one is set.
	 */
	public void enterPlayer(GroundMap fromMap) {
		Utils.log("EnterPlayer: " + (fromMap != null ? fromMap.dump() : "NULL")
				+ " -> " + dump());
		if (fromMap != null) {
			fromMap.mPlayerX = mPlayer.gx;
			fromMap.mPlayerY = mPlayer.gy;
			if (mPlayer.scoreMaxLevel < mLevel) {
				mPlayer.scoreMaxLevel = mLevel;
			}
		}
		if (mPlayerX >= 0 && mPlayerY >= 0) {
			mPlayer.gx = mPlayerX;
			mPlayer.gy = mPlayerY;
		} else {
			Utils.log("XXXX");
		}

		// Once FLAG_PILGRIMAGE_COMPLETED is set (questCheck sets it when the first pilgrimage
		// route's quest is cleared), every spring on this floor turns into a normal wall and a new
		// stair up goes on a cell with no object.
		if (mFloorId == FLOOR_BIGQUEST) {
			if (mPlayer.hasFlag(Player.FLAG_PILGRIMAGE_COMPLETED)) {
				for (int x = 0; x < mWidth; x++) {
					for (int y = 0; y < mHeight; y++) {
						if (mCells[x][y].objectType == GroundMap.OBJ_SPRING) {
							mCells[x][y].objectType = GroundMap.OBJ_NONE;
							mCells[x][y].wallType = GroundMap.WALL_NORMAL;
						}
					}
				}
				getEmptyCell(true, false, false, true).objectType = GroundMap.OBJ_STAIR_UP;
			}
		}
	}

	public String dump() {
		return "[Level:" + mLevel + " Route:" + mRouteId + "]";
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * Returns null for coordinates off the grid; getNeighbors relies on this to leave edge slots
	 * empty.
	 */
	public Cell getAt(int x, int y) {
		if (x < 0 || y < 0 || x >= mWidth || y >= mHeight) {
			return null;
		}
		return mCells[x][y];
	}

	/**
	 * No bounds check, so unlike getAt, out-of-range coordinates throw.
	 */
	public void putAt(int x, int y, Cell cell) {
		mCells[x][y] = cell;
	}

	/**
	 * Stores the cell at its own gx and gy, replacing whatever was there.
	 */
	public void put(Cell cell) {
		putAt(cell.gx, cell.gy, cell);
	}

	/**
	 * Returns the live list, so changes made by callers affect questCheck and saving directly.
	 */
	public List<Monster> getMonsters() {
		return mMonsters;
	}

	/**
	 * Linear scan that returns the first monster found at the spot, or null.
	 */
	public Monster getMonsterAt(int x, int y) {
		for (Monster monster : mMonsters) {
			if (monster.gx == x && monster.gy == y) {
				return monster;
			}
		}
		return null;
	}

	public int getLevel() {
		return mLevel;
	}

	/**
	 * Releases the minimap's pixels so the next getBitmap redraws it from the current cells.
	 */
	public void clearBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	/**
	 * Builds the minimap on first use and reuses it until clearBitmap or createBitmap replaces it.
	 */
	public Bitmap getBitmap() {
		if (mBitmap == null) {
			createBitmap();
		}
		return mBitmap;
	}

	/**
	 * Draws one pixel per cell on a transparent image padded by BITMAP_PADDING on every side, so a
	 * 20x20 floor yields 36x36. Walls are gray, unopened treasure yellow and objects green. They
	 * are drawn in that order, so a later color covers an earlier one on the same cell.
	 */
	public Bitmap createBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		int padding = BITMAP_PADDING;
		Bitmap bmp = Bitmap.createBitmap(mWidth + padding * 2, mHeight
				+ padding * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		Paint paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		Paint treasurePaint = new Paint();
		treasurePaint.setColor(Color.YELLOW);
		Paint wallPaint = new Paint();
		wallPaint.setColor(Color.GRAY);
		Paint objectPaint = new Paint();
		objectPaint.setColor(Color.GREEN);
		Paint monsterPaint = new Paint();
		monsterPaint.setColor(Color.CYAN);

		canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
		for (int x = 0; x < mWidth; x++) {
			for (int y = 0; y < mHeight; y++) {
				Cell cell = mCells[x][y];
				if (cell.wallType != WALL_NONE) {
					canvas.drawPoint(x + padding, y + padding, wallPaint);
				}
				if (cell.treasureType != 0
						&& !cell.treasureOpened) {
					canvas.drawPoint(x + padding, y + padding, treasurePaint);
				}
				if (cell.objectType != OBJ_NONE) {
					canvas.drawPoint(x + padding, y + padding, objectPaint);
				}
			}
		}

		mBitmap = bmp;

		return bmp;
	}

	/**
	 * Restores the game from <stateName>.dat and one file per floor, reading fields in the order
	 * write produced them. It clears the registry, recreates each floor under its saved id, loads
	 * the player, treasure tables and inventory, then fills each floor's cells and monsters and
	 * links stairs by id. Returns the floor the player was on, or null on an IO error.
	 */
	public static GroundMap read(Context context, String stateName,
			Player player) {
		FileInputStream input;
		FileInputStream inputM = null;
		try {
			input = context.openFileInput(stateName + ".dat");
		} catch (FileNotFoundException e1) {
			throw new RuntimeException(e1.toString());
		}

		GameActivity game = GameActivity.getInstance();
		sGroundMap.clear();
		GroundMap map = null;

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					input));

			String strVersion = reader.readLine();
			int version = Integer.parseInt(strVersion);
			Utils.log("SaveFile version : " + version);

			// Magic counters, read in the same order write stored them.
			int[] values = readIntCsvLine(reader.readLine(), 9);
			game.mMagicStatus.mapObjectCount = values[0];
			game.mMagicStatus.shieldCount = values[1];
			game.mMagicStatus.xrayObjectCount = values[2];
			game.mMagicStatus.xrayWallCount = values[3];
			game.mMagicStatus.mapWallCount = values[4];
			game.mMagicStatus.paralysisCount = values[5];
			game.mMagicStatus.blindEyeCount = values[6];
			game.mMagicStatus.sleepCount = values[7];
			game.mMagicStatus.speedUpCount = values[8];
			game.mMagicStatus.slowDownCount = values[9];

			int maps = Integer.parseInt(reader.readLine());

			for (int i = 0; i < maps; i++) {
				// Floors are recreated under their saved ids and the max id is raised to match.
				// Cell links are resolved later, after every header is read, since a cell may
				// point at any floor.
				values = readIntCsvLine(reader.readLine(), 0);
				GroundMap newMap = new GroundMap(values[0], values[1],
						values[2], values[3], values[4], values[5]);
				newMap.mQuestMode = values[6] == 1;
				newMap.mRouteId = values[7];
				newMap.mFloorId = values[8];
				if (newMap.mMapId > sGroundMapMaxId) {
					sGroundMapMaxId = newMap.mMapId;
				}
			}

			values = readIntCsvLine(reader.readLine(), 0);
			player.level = values[0];
			player.exp = values[1];
			player.energy = values[2];
			player.gold = values[3];
			player.gx = values[4];
			player.gy = values[5];
			player.torch = values[6];
			player.torch2 = values[7];
			player.restCount = values[8];
			player.scoreMaxLevel = values[10];
			player.scoreDefeated = values[11];
			player.scorePickedUp = values[12];
			player.flags = values[13];
			player.stomach = values[14];

			// Column 9 is the current floor's id, looked up now that every floor is registered.
			map = sGroundMap.get(values[9]);

			int treasureTypeMax = Integer.parseInt(reader.readLine());

			// Index 0 is skipped in both loops, matching write.
			for (int i = 1; i < treasureTypeMax; i++) {
				int ix = Integer.parseInt(reader.readLine());
				Treasure.sNameIdentifyTable[i] = ix == 1;
			}

			for (int i = 1; i < treasureTypeMax; i++) {
				String line = reader.readLine();
				Treasure.sIndifiniteNames[i] = line;
			}

			int playerTreasures = Integer.parseInt(reader.readLine());
			// The inventory is replaced, not merged.
			player.treasures.clear();
			for (int i = 0; i < playerTreasures; i++) {
				// Type and curse are stored as enum ordinals, so reordering either enum changes
				// what existing saves decode to.
				values = readIntCsvLine(reader.readLine(), 3);

				Treasure tre = new Treasure(Treasure.TreasureType.values()[values[0]]);
				tre.value = values[1];
				tre.identified = values[2] == 1;
				tre.curseType = Treasure.CurseType.values()[values[3]];

				player.treasures.add(tre);
			}

			// Every registered floor needs its own file; a missing one aborts the load with a
			// RuntimeException.
			for (GroundMap loadedMap : sGroundMap.values()) {
				try {
					inputM = context.openFileInput(stateName + "_"
							+ loadedMap.mMapId + ".dat");
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					throw new RuntimeException(e1);
				}
				BufferedReader readerM = new BufferedReader(
						new InputStreamReader(inputM));

				loadedMap.mPlayer = player;

				// Cells are read in the y-outer, x-inner order write used. The slot comes from the
				// loop counters, while gx and gy come from the line.
				for (int y = 0; y < loadedMap.mHeight; y++) {
					for (int x = 0; x < loadedMap.mWidth; x++) {
						Cell cell = new Cell();
						values = readIntCsvLine(readerM.readLine(), 11);

						cell.gx = values[0];
						cell.gy = values[1];
						cell.wallType = values[2];
						cell.wallEndurance = values[3];
						cell.objectType = values[4];
						cell.treasureType = values[5];
						cell.treasureOpened = values[6] == 1;
						// 0 means no link; any other id resolves through the registry filled
						// above.
						cell.nextMap = values[7] == 0 ? null : sGroundMap
								.get(values[7]);
						cell.nextRouteId = values[8];
						cell.trace = values[9];
						cell.corpseType = values[10];
						cell.corpseSince = values[11];

						loadedMap.mCells[x][y] = cell;
					}
				}

				int mons = Integer.parseInt(readerM.readLine());
				for (int j = 0; j < mons; j++) {
					// resetAttribute is called only after type, position, endurance, player and
					// floor are all set.
					Monster monster = new Monster();

					values = readIntCsvLine(readerM.readLine(), 0);
					monster.monsterType = Monster.MonsterType.values()[values[0]];
					monster.gx = values[1];
					monster.gy = values[2];
					monster.endurance = values[3];
					monster.mPlayer = player;
					monster.mGroundMap = loadedMap;
					monster.resetAttribute();

					loadedMap.mMonsters.add(monster);
				}
				inputM.close();
			}

			reader.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			map = null;
		} finally {
			try {
				input.close();
				if (inputM != null) {
					inputM.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Parses comma-separated ints into an array with at least max slots, padding with zeros. For
	 * example, "3,7" with max 3 gives [3, 7, 0]. A trailing comma adds no field because split
	 * drops trailing empty strings.
	 */
	private static int[] readIntCsvLine(String line, int max) {
		String[] cols = line.split(",");
		int rcols = cols.length < max ? max : cols.length;
		int[] ret = new int[rcols];
		for (int i = 0; i < cols.length; i++) {
			ret[i] = Integer.parseInt(cols[i]);
		}
		return ret;
	}

	/**
	 * Returns the entry text once; later calls return empty until a builder sets it again.
	 */
	public String getMessageWhenEnter() {
		String msg = mMessageWhenEnter;
		mMessageWhenEnter = "";
		return msg;
	}

	public boolean isQuestMode() {
		return mQuestMode;
	}

	/**
	 * Does nothing while any monster remains. Once the list is empty it ends quest mode and, on a
	 * pilgrimage route, sets that route's completion flag; route 0 only clears the mode.
	 */
	public void questCheck() {
		if (mMonsters.size() == 0) {
			mQuestMode = false;
			switch (mRouteId) {
			case ROUTE_PILGRIMAGE:
				mPlayer.setFlag(Player.FLAG_PILGRIMAGE_COMPLETED);
				break;
			case ROUTE_PILGRIMAGE2:
				mPlayer.setFlag(Player.FLAG_PILGRIMAGE2_COMPLETED);
				break;
			case ROUTE_PILGRIMAGE3:
				mPlayer.setFlag(Player.FLAG_PILGRIMAGE3_COMPLETED);
				break;
			case ROUTE_PILGRIMAGE4:
				mPlayer.setFlag(Player.FLAG_PILGRIMAGE4_COMPLETED);
				break;
			}
		}
	}

	public int getRouteId() {
		return mRouteId;
	}

	public void startQuest() {
		mQuestMode = true;
	}

	public void addMonster(Monster monster) {
		mMonsters.add(monster);
	}

	public boolean isFloorId(int id) {
		return mFloorId == id;
	}

	/**
	 * Returns the 3x3 block around the cell in a nine-slot array indexed y*3+x, so slot 4 is the
	 * cell itself and slots 1, 3, 5 and 7 are its edge neighbors. Excluded slots and off-grid
	 * positions stay null.
	 */
	public Cell[] getNeighbors(Cell cell, boolean excludeCorner,
			boolean excludeCenter) {
		Cell[] result = new Cell[9];
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				if (excludeCorner) {
					if (x == 1 || y == 1) {
						// ok
					} else {
						continue;
					}
				}
				if (excludeCenter) {
					if (x == 1 && y == 1) {
						continue;
					}
				}
				Cell at = getAt(cell.gx - 1 + x, cell.gy - 1 + y);
				result[y * 3 + x] = at;
			}
		}
		return result;
	}

	/**
	 * One grid square. A wall and an object can coexist, as with bomb traps set inside walls.
	 */
	public static class Cell {
		public int gx;
		public int gy;

		public int wallType = WALL_NONE;
		/**
		 * Default 100. Generator's solid walls get 100 to 199, room rings 10 to 15, bomb traps 10
		 * and doors 1.
		 */
		public int wallEndurance = 100;
		public int objectType = OBJ_NONE;
		public int treasureType = 0;
		public boolean treasureOpened = false;

		/**
		 * Floor reached through this cell's stair. It is null on freshly placed down stairs, which
		 * carry only nextRouteId.
		 */
		public GroundMap nextMap;
		public int nextRouteId;

		public long trace;

		public int corpseType;

		public long corpseSince;

		/**
		 * A normal wall below 60 endurance uses the damaged image; otherwise wallType indexes
		 * WALL_IMAGE_INDEX directly.
		 */
		public ImageType getBgImageIndex() {
			if (wallType == WALL_NORMAL && wallEndurance < 60) {
				return ImageType.WALL_DAMAGED;
			}
			return GroundMap.WALL_IMAGE_INDEX[wallType];
		}

		public ImageType getObjectImageIndex() {
			return GroundMap.OBJ_IMAGE_INDEX[objectType];
		}

		/**
		 * Field-by-field copy; nextMap refers to the same floor object.
		 */
		public Cell dup() {
			Cell cell = new Cell();
			cell.gx = gx;
			cell.gy = gy;

			cell.wallType = wallType;
			cell.wallEndurance = wallEndurance;
			cell.objectType = objectType;
			cell.treasureType = treasureType;
			cell.treasureOpened = treasureOpened;

			cell.nextMap = nextMap;
			cell.nextRouteId = nextRouteId;

			cell.trace = trace;
			cell.corpseSince = corpseSince;
			cell.corpseType = corpseType;

			return cell;
		}

		/**
		 * Runs after generation. It drops hidden-way marks on cells that ended up walled, and bomb
		 * traps on cells whose trap wall a later room or corridor opened.
		 */
		public void cleanUp() {
			if (objectType == OBJ_HIDDEN_WAY && wallType != WALL_NONE) {
				objectType = OBJ_NONE;
			}
			if (objectType == OBJ_TRAP_BOMB && wallType == WALL_NONE) {
				objectType = OBJ_NONE;
			}
		}

		public String toString() {
			return "Cell[" + gx + "," + gy + "]";
		}
	}

	/**
	 * Rectangle of cells used by Generator, with inclusive right and bottom edges. It writes into
	 * the enclosing floor's cells, monsters and entry point. cdx and cdy hold the current corridor
	 * direction, set by getRandomDoor and steered by connect.
	 */
	class Room {
		RoomType type = RoomType.NORMAL;
		boolean entryRoom;
		int cdx = 0;
		int cdy = 0;
		int rx;
		int ry;
		int rw;
		int rh;

		Room() {
		}

		Room(int x, int y, int w, int h) {
			rx = x;
			ry = y;
			rw = w;
			rh = h;
		}

		/**
		 * Inclusive rectangle; for example, rx=3 and rw=4 give left 3 and right 6.
		 */
		Rect getRect() {
			return new Rect(rx, ry, rx + rw - 1, ry + rh - 1);
		}

		/**
		 * Grows the rectangle by n on every side; with n=1 it covers the room's wall ring.
		 */
		Rect getBoundsRect(int n) {
			Rect rect = getRect();
			rect.inset(-n, -n);
			return rect;
		}

		/**
		 * Rect.intersects treats right and bottom as exclusive, so rings that share only one
		 * column count as apart. For example, a room spanning x 3..6 rejects one starting at x 7
		 * but accepts one starting at 8, leaving a single shared wall column.
		 */
		boolean touch(Room room) {
			return Rect.intersects(getBoundsRect(1), room.getBoundsRect(1));
		}

		int getRight() {
			return rx + rw - 1;
		}

		int getBottom() {
			return ry + rh - 1;
		}

		/**
		 * Opens the room's interior, then walls each open ring cell that is not a hidden way, with
		 * 60% chance and endurance 10 to 15. A second pass turns some remaining open ring cells
		 * into doors.
		 */
		private void fillCells() {
			int right = getRight();
			int bottom = getBottom();

			for (int x = rx; x <= right; x++) {
				for (int y = ry; y <= bottom; y++) {
					mCells[x][y].wallType = WALL_NONE;
				}
			}

			Rect brect = getBoundsRect(1);

			for (int x = brect.left; x <= brect.right; x++) {
				for (int y = brect.top; y <= brect.bottom; y++) {
					if (x == brect.left || x == brect.right
							|| y == brect.top || y == brect.bottom) {
						Cell cell = mCells[x][y];
						if (cell.wallType == WALL_NONE) {
							if (cell.objectType != OBJ_HIDDEN_WAY) {
								double random = Math.random();
								if (random < 0.6) {
									cell.wallType = WALL_NORMAL;
									cell.wallEndurance = (int) (random * 10 + 10);
								}
							}
						}
					}
				}
			}

			// Wall cells are skipped, and 30% of the open ring cells are left as plain openings.
			for (int x = brect.left; x <= brect.right; x++) {
				for (int y = brect.top; y <= brect.bottom; y++) {
					if (x == brect.left || x == brect.right
							|| y == brect.top || y == brect.bottom) {
						Cell cell = mCells[x][y];
						if (cell.wallType == WALL_NORMAL) {
							continue;
						}
						if (Math.random() < 0.3) {
							continue;
						}
						// A door needs walls on both sides along one axis and open cells on both
						// sides along an axis. For example, walls left and right with open cells
						// above and below is a gap in a horizontal ring edge.
						if ((mCells[cell.gx - 1][cell.gy].wallType == WALL_NORMAL && mCells[cell.gx + 1][cell.gy].wallType == WALL_NORMAL)
								|| (mCells[cell.gx][cell.gy - 1].wallType == WALL_NORMAL && mCells[cell.gx][cell.gy + 1].wallType == WALL_NORMAL)) {
							if ((mCells[cell.gx - 1][cell.gy].wallType == WALL_NONE && mCells[cell.gx + 1][cell.gy].wallType == WALL_NONE)
									|| (mCells[cell.gx][cell.gy - 1].wallType == WALL_NONE && mCells[cell.gx][cell.gy + 1].wallType == WALL_NONE)) {
								cell.wallType = WALL_DOOR;
								cell.wallEndurance = 1;
							}
						}
					}
				}
			}
		}

		/**
		 * Picks a monster-free cell as the player's entry point. Level 1 gets no up stair. The
		 * stair links back only when both the previous floor and the stair taken are known, and it
		 * takes the previous floor's route.
		 */
		private void fillEntry(GroundMap fromMap, Cell fromCell) {
			Cell cell = getRandomCell(true);

			mPlayerX = cell.gx;
			mPlayerY = cell.gy;

			if (mLevel != 1) {
				cell.objectType = OBJ_STAIR_UP;

				if (fromMap != null && fromCell != null) {
					cell.nextMap = fromMap;
					cell.nextRouteId = fromMap.mRouteId;
				}
			}
		}

		/**
		 * 24% of rooms get 1 to 7 treasures on random cells, capped at the room's area; repeats
		 * may land on the same cell. 65% get monsters: 1 plus up to 30% of the area, or 0 up to
		 * 70% of the area in treasure rooms and 10% of the rest. For example, a 4x4 room gets 1 to
		 * 5 or 0 to 11.
		 */
		void fillNormal() {
			int right = getRight();
			int bottom = getBottom();

			boolean treasureRoom = false;
			if (Math.random() < 0.24) {
				int count = (int) (1 + Math.random() * 5 + Math.random() * 2);
				if (count > rw * rh) {
					count = rw * rh;
				}
				for (int i = 0; i < count; i++) {
					Cell cell = getRandomCell(false);
					cell.treasureOpened = false;
					cell.treasureType = Treasure.getRandomTreasureType();
				}
				treasureRoom = true;
			}

			if (Math.random() < 0.65) {
				int monsters = (int) (1 + Math.random() * rw * rh * 0.3);
				if (Math.random() < 0.1 || treasureRoom) {
					monsters = (int) (Math.random() * rw * rh * 0.7);
				}
				Utils.log("Create Monsters: " + monsters);
				for (int i = 0; i < monsters; i++) {
					Cell cell = getRandomCell(true);
					Monster monster = Monster.createWondering(mLevel, cell.gx,
							cell.gy, GroundMap.this, mPlayer);
					mMonsters.add(monster);
				}
			}
		}

		/**
		 * Picks one of four sides at random and returns a cell in the row just outside that side.
		 * It sets cdx and cdy to point away from the room; for example, the top side gives cdy=-1.
		 */
		Cell getRandomDoor() {
			Cell cell = null;
			int face = (int) (Math.random() * 4);
			switch (face) {
			case 0: // UP
				cdx = 0;
				cdy = -1;
				cell = mCells[(int) (rx + Math.random() * rw)][ry - 1];
				break;
			case 1: // DOWN
				cdx = 0;
				cdy = 1;
				cell = mCells[(int) (rx + Math.random() * rw)][ry + rh];
				break;
			case 2: // LEFT
				cdx = -1;
				cdy = 0;
				cell = mCells[rx - 1][(int) (ry + Math.random() * rh)];
				break;
			case 3: // RIGHT
				cdx = 1;
				cdy = 0;
				cell = mCells[rx + rw][(int) (ry + Math.random() * rh)];
				break;
			}
			return cell;
		}

		/**
		 * Digs from a random door of this room toward a random door of target, opening each cell
		 * it enters, for at most 100 steps. It succeeds when the digger enters the target's
		 * rectangle or reaches the goal door; otherwise it returns false and Generator retries
		 * with new doors.
		 */
		boolean connect(Room target, List<Room> rooms) {
			boolean hidden;
			// From level 2, 5% of corridors are hidden, and about a tenth of their cells get the
			// hidden-way mark.
			if (mLevel >= 2 && Math.random() < 0.05) {
				hidden = true;
			} else {
				hidden = false;
			}

			Cell door = getRandomDoor();
			Cell goal = target.getRandomDoor();

			int cx = door.gx;
			int cy = door.gy;

			for (int i = 0; i < 100; i++) {
				Cell cell = mCells[cx][cy];
				cell.wallType = WALL_NONE;

				if (target.getRect().contains(cx, cy)) {
					Utils.log("Connector is in target");
					return true;
				}
				if (cx == goal.gx && cy == goal.gy) {
					Utils.log("Connector arrived at goal");
					return true;
				}

				if (hidden && Math.random() < 0.1) {
					cell.objectType = OBJ_HIDDEN_WAY;
				}

				// Trap chance grows 0.005 per level above 1, for example 4.5% per cell at level
				// 10. The trap is a weak wall holding a bomb.
				if (Math.random() < 0.005 * (mLevel - 1)) {
					cell.objectType = OBJ_TRAP_BOMB;
					cell.wallEndurance = 10;
					cell.wallType = WALL_NORMAL;
				}

				int tx = cx + cdx;
				int ty = cy + cdy;

				for (Room room : rooms) {
					if (room.touch(new Room(tx, ty, 1, 1))) {
						break;
					}
				}

				// A step off the grid is cancelled, so the digger stays put and only changes
				// direction this turn.
				if (tx < 0 || ty < 0 || tx >= mWidth || ty >= mHeight) {
					tx = cx;
					ty = cy;
				}

				// 90% of the time the digger steers one step toward the goal on a random axis,
				// using the cell it is about to enter; when already aligned it steps +1. Otherwise
				// it takes a random step of -1, 0 or +1 on one axis.
				if (Math.random() < 0.9) {
					if (Math.random() < 0.5) {
						cdx = tx > goal.gx ? -1 : 1;
						cdy = 0;
					} else {
						cdx = 0;
						cdy = ty > goal.gy ? -1 : 1;
					}
				} else {
					if (Math.random() < 0.5) {
						cdx = (int) (Math.random() * 3 - 1);
						cdy = 0;
					} else {
						cdx = 0;
						cdy = (int) (Math.random() * 3 - 1);
					}
				}

				cx = tx;
				cy = ty;
			}
			return false;
		}

		/**
		 * Random cell inside the room. With excludeMonster it keeps drawing until no monster
		 * stands there.
		 */
		public Cell getRandomCell(boolean excludeMonster) {
			int xx;
			int yy;
			Cell cell;

			do {
				xx = (int) (rx + Math.random() * rw);
				yy = (int) (ry + Math.random() * rh);
				cell = mCells[xx][yy];
			} while (excludeMonster && getMonsterAt(xx, yy) != null);

			return cell;
		}
	}

	/**
	 * Random room-and-corridor layout built entirely in the constructor. It writes the enclosing
	 * floor's size, cells, monsters, stairs and entry point.
	 */
	class Generator {
		List<Room> mRooms = new ArrayList<Room>();

		Generator(Context context, GroundMap fromMap, Cell fromCell) {
			// Each side is 18 to 34 cells.
			mWidth = (int) (18 + Math.random() * 17);
			mHeight = (int) (18 + Math.random() * 17);
			initCells();

			// Rooms are added until 20 tries in a row collide. A set of three rooms or fewer is
			// discarded and rebuilt.
			while (mRooms.size() <= 3) {
				mRooms.clear();
				while (createRoom()) {
				}
			}

			Utils.log("created " + mRooms.size() + " rooms");

			List<Integer> ixLst = new ArrayList<Integer>();
			for (int i = 0; i < mRooms.size(); i++) {
				ixLst.add(i);
			}

			// Rooms are linked in a shuffled chain, each to the next, so every room is reachable.
			// connect is retried until its corridor arrives.
			Collections.shuffle(ixLst);

			Room firstRoom = mRooms.get(ixLst.get(0));

			// ROOMS :
			Room preRoom = firstRoom;
			for (int i = 1; i < ixLst.size(); i++) {
				Room next = mRooms.get(ixLst.get(i));
				while (!preRoom.connect(next, mRooms)) {
				}
				preRoom = next;
			}

			// ROOM FILL
			Collections.shuffle(ixLst);

			boolean entryCreated = false;
			boolean downStairCreated = false;

			for (Integer ix : ixLst) {
				Room room = mRooms.get(ix);
				// fillCells runs after all corridors exist, so its ring pass sees corridor
				// openings when placing walls and doors.
				room.fillCells();
				if (!entryCreated) {
					room.fillEntry(fromMap, fromCell);
					entryCreated = true;
				} else {
					room.fillNormal();
					if (!downStairCreated) {
						// Create down stair
						Cell cell = room.getRandomCell(true);
						cell.objectType = OBJ_STAIR_DOWN;
						cell.nextRouteId = mRouteId;
						downStairCreated = true;
					}
				}
			}

			// Runs after the rooms are filled, so the pilgrimage stair avoids existing objects.
			// Until FLAG_PILGRIMAGE_EXISTED is set it is always offered from level 6, and with 40%
			// chance from level 2.
			if (mLevel >= 2 && !mPlayer.hasFlag(Player.FLAG_PILGRIMAGE_EXISTED)) {
				if (Math.random() < 0.4 || mLevel >= 6) {
					createPilgrimage();
				}
			}

			// A final pass after all digging and filling, so cleanUp sees each cell's last wall
			// state.
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					Cell cell = mCells[x][y];
					cell.cleanUp();
				}
			}
		}

		/**
		 * Starts with solid walls everywhere, with endurance 100 to 199, which rooms and corridors
		 * then open.
		 */
		void initCells() {
			mCells = new Cell[mWidth][mHeight];

			for (int y = 0; y < mHeight; y++) {
				for (int x = 0; x < mWidth; x++) {
					Cell cell = new Cell();
					cell.gx = x;
					cell.gy = y;
					cell.wallType = WALL_NORMAL;
					cell.wallEndurance = (int) (100 + Math.random() * 100);
					mCells[x][y] = cell;
				}
			}
		}

		/**
		 * Tries up to 20 random rooms of 2 to 6 cells per side, kept at least three cells from
		 * every edge. It adds the first one whose wall ring touches no existing room, and returns
		 * false when all 20 collide.
		 */
		boolean createRoom() {
			for (int i = 0; i < 20; i++) {
				Room room = new Room();
				room.rw = (int) (2 + Math.random() * 5);
				room.rh = (int) (2 + Math.random() * 5);
				room.rx = (int) (Math.random() * (mWidth - room.rw - 6) + 3);
				room.ry = (int) (Math.random() * (mHeight - room.rh - 6) + 3);
				boolean hit = false;
				for (Room rm : mRooms) {
					if (rm.touch(room)) {
						hit = true;
						break;
					}
				}

				if (!hit) {
					mRooms.add(room);
					return true;
				}
			}
			return false;
		}

	}

	enum RoomType {
		NORMAL, NEST, TREASURE_ROOM
	}

	/**
	 * Empties the registry and sets the max id to 1, so the next new floor gets id 2.
	 */
	public static void clear() {
		sGroundMap.clear();
		sGroundMapMaxId = 1;
	}

	public static class Bomb {
		int gx;
		int gy;
		int radius;
		int growCountDown;
		int power;
		int reach;
		int explodeCount;
	}
}
