/*
 * Defines the spells, their energy costs, the player level each one needs, their names and their
 * images as parallel arrays indexed by spell number, with slot 0 empty. getList uses the player's
 * level to pick the spells they may cast.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.traque.hack.R;

public class Spell {
  public static final int SHIELD = 1;
  public static final int TELEPORT = 2;
  public static final int DRAGON_BREATH = 3;
  public static final int MAP = 4;
  public static final int CLAIRVOYANCE = 5;
  public static final int LIGHT = 6;
  /**
   * Index i belongs to constant i; for example, DRAGON_BREATH (3) costs 30 energy and needs level
   * 8.
   */
  public static final int[] ENERGY_COSTS = {0, 15, 30, 30, 30, 20, 15};
  public static final int[] SPELL_LEVELS = {0, 4, 5, 8, 6, 3, 2};
  public static final int[] NAME_IDS = {
      0,
      R.string.spell_shield,
      R.string.spell_teleport,
      R.string.spell_dragon_breath,
      R.string.spell_map,
      R.string.spell_clairvoyance,
      R.string.spell_light
      };
  public static final ImageType[] IMAGE_IXS = {null,
      ImageType.SPELL_SHIELD,
      ImageType.SPELL_TELEPORT,
      ImageType.SPELL_DRAGON_BREATH,
      ImageType.SPELL_MAP,
      ImageType.SPELL_CLAIRVOYANCE,
      ImageType.SPELL_LIGHT};

  public int type;
  public String name;
  public int cost;

  public Spell(int type, String name) {
    this.type = type;
    this.name = name;
    cost = ENERGY_COSTS[type];
  }

  public static List<Spell> getList(Context context, Player player) {
    List<Spell> result = new ArrayList<Spell>();
    // Starts at 1 to skip the empty slot; a level 4 player gets SHIELD, CLAIRVOYANCE and LIGHT, in
    // constant order.
    for (int i = 1; i < SPELL_LEVELS.length; i++) {
      int level = SPELL_LEVELS[i];
      if (player.level >= level) {
        result.add(new Spell(i, context.getString(NAME_IDS[i])));
      }
    }
    return result;
  }

}
