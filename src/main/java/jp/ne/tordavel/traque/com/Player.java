/*
 * Holds one adventurer's state: level, experience, energy, gold, map position, torches, hunger,
 * score counters, a bit set of perks and the carried treasures. The flag helpers test and set bits
 * in flags. The treasure queries filter the carried list by identification and curse state, and
 * removeTreasure uses the same filter to choose which item to drop. getScore folds the score
 * counters into one number, and getLastStatus turns causeOfDeath into a localized closing message.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.traque.hack.R;

public class Player {
  /**
   * Each flag is a distinct bit of flags, so several can be held at once; for example, bits 0 and
   * 9 set give flags == 513.
   */
  public static final int FLAG_PILGRIMAGE_EXISTED = 1 << 0;
  public static final int FLAG_PILGRIMAGE_COMPLETED = 1 << 1;
  public static final int FLAG_PILGRIMAGE2_EXISTED = 1 << 2;
  public static final int FLAG_PILGRIMAGE2_COMPLETED = 1 << 3;
  public static final int FLAG_PILGRIMAGE3_EXISTED = 1 << 4;
  public static final int FLAG_PILGRIMAGE3_COMPLETED = 1 << 5;
  public static final int FLAG_PILGRIMAGE4_EXISTED = 1 << 6;
  public static final int FLAG_PILGRIMAGE4_COMPLETED = 1 << 7;
  public static final int FLAG_SENSITIVE_EVE = 1 << 8; // 精霊の目
  public static final int FLAG_STRONG_BODY   = 1 << 9; // 強力な生命力
  public static final int FLAG_PARALYSIS_RESISTANCE = 1 << 10; // 状態異常の耐性

  public int level = 1;
  public int exp = 0;
  public int energy = 100;
  public int gold = 0;
  public List<Treasure> treasures;
  public int gx = 50;
  public int gy = 50;
  public int torch = 0;
  public int torch2 = 0;
  public int restCount = 0;
  public int stomach = 80;
  public int scoreMaxLevel = 1;
  public int scoreDefeated = 0;
  public int scorePickedUp = 0;
  /**
   * Bit set of the FLAG_ constants above; starts at 0.
   */
  public int flags;

  public Player() {
    treasures = new ArrayList<Treasure>();
  }


  /**
   * Resets only the per-life stats and empties the treasure list; gold, gx/gy, flags, the score
   * counters and the cause of death keep their values.
   */
  public void init() {
    level = 1;
    exp = 0;
    energy = 100;
    torch = 0;
    torch2 = 0;
    restCount = 0;
    stomach = 80;
    treasures.clear();
  }

  public boolean hasFlag(int flag) {
    // True if any bit of the argument is set, so passing several flags ORed together asks whether
    // at least one of them is held.
    return (flags & flag) != 0;
  }

  public void setFlag(int flag) {
    this.flags |= flag;
  }

  enum CauseOfDeath {
    HIT_BY_MONSTER,
    INVOLVED_TO_EXPLOSION,
    STARVED,
    POISON,
    OVEREATING,
  }

  /**
   * Null while the player is alive, which getLastStatus reads as survival; causeOfDeathName fills
   * the message only for HIT_BY_MONSTER and OVEREATING.
   */
  public CauseOfDeath causeOfDeath;
  public String causeOfDeathName;

  public boolean hasSensitiveEye() {
    return hasFlag(FLAG_SENSITIVE_EVE);
  }

  public boolean hasStrongBody() {
    return hasFlag(FLAG_STRONG_BODY);
  }
  
  public boolean hasParalysisResistance() {
    return hasFlag(FLAG_PARALYSIS_RESISTANCE);
  }

  public List<Treasure> getClearlyIdentifiedTreasures(int type) {
    // Locks on the list itself. removeTreasure takes the same lock and then calls in here, which
    // works because Java monitors are reentrant.
    synchronized (treasures) {
      List<Treasure> result = new ArrayList<Treasure>();
      for (Treasure tre : treasures) {
        // Keeps only items that are both name-identified and individually identified, neither
        // cursed nor blessed, and whose type ordinal equals the argument.
        if (tre.isClearlyIdentified() && tre.curseType == Treasure.CurseType.NORMAL &&
            tre.type.ordinal() == type) {
          result.add(tre);
        }
      }
      return result;
    }
  }

  public void removeTreasure(int type) {
    synchronized (treasures) {
      final List<Treasure> treasure = getClearlyIdentifiedTreasures(type);
      if (treasure.size() > 0) {
        // Drops at most one item, the first match; if nothing qualifies, the list is left
        // unchanged.
        treasures.remove(treasure.get(0));
      }
    }
  }

  /**
   * Example: level 3, deepest level 5, 4 kills and 7 pickups give 30 + 100 + 20 + 7 = 157.
   */
  public int getScore() {
    int result = 0;
    result += level * 10;
    result += scoreMaxLevel * 20;
    result += scoreDefeated * 5;
    result += scorePickedUp;
    return result;
  }

  /**
   * Energy starts at 100 and init restores it to 100, so any value below that counts as needing
   * rest.
   */
  public boolean needsRest() {
    return energy < 100;
  }

  /**
   * Returns a new list of items whose type or own state is still unknown, regardless of curse.
   */
  public List<Treasure> getUnIdentifiedTreasures(Context context) {
    final List<Treasure> result = new ArrayList<Treasure>();
    for (Treasure tre : treasures) {
      if (! tre.isClearlyIdentified()) {
        result.add(tre);
      }
    }
    return result;
  }

  /**
   * Adds each item that is not clearly identified, plus each clearly identified one that is cursed
   * or blessed: every item that getClearlyIdentifiedTreasures would skip for all types.
   */
  public List<Treasure> getUntaggedTreasures(Context context) {
    final List<Treasure> result = new ArrayList<Treasure>();
    for (Treasure tre : treasures) {
      if (! tre.isClearlyIdentified()) {
        result.add(tre);
      } else {
        if (tre.curseType != Treasure.CurseType.NORMAL) {
          result.add(tre);
        }
      }
    }
    return result;
  }

  public void identifyAllTreasures() {
    for (Treasure tre : treasures) {
      // Marks the type as known for the whole game, so every item of that type shows its real
      // name, then marks this item's own curse state as known.
      Treasure.identify(tre.type);
      tre.identified = true;
    }
  }

  public String getLastStatus(Context context) {
    String lastStatus;
    if (causeOfDeath != null) {
      switch (causeOfDeath) {
      case HIT_BY_MONSTER:
        lastStatus = context.getString(R.string.gameover_cause_killed,
            causeOfDeathName);
        break;
      case STARVED:
        lastStatus = context.getString(R.string.gameover_cause_hungry);
        break;
      case INVOLVED_TO_EXPLOSION:
        lastStatus = context.getString(R.string.gameover_cause_explosion);
        break;
      case OVEREATING:
        lastStatus = context.getString(R.string.gameover_cause_overeating,
            causeOfDeathName);
        break;
      case POISON:
        lastStatus = context.getString(R.string.gameover_cause_poison);
        break;
      // Fallback text, not taken from resources.
      default:
        lastStatus = "You died of unknown reason.";
      }
    } else {
      lastStatus = context.getString(R.string.you_survived);
    }

    return lastStatus;
  }
}
