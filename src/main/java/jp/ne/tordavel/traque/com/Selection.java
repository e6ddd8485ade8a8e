/*
 * Describes one entry a player can pick (a treasure, spell, command or single treasure item) by
 * category, numeric type and display name, with optional cost, count, image and treasure fields.
 * Command.createSelection builds command entries by indexing parallel tables with the command
 * number.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;

import jp.ne.tordavel.traque.hack.R;

public class Selection {
  enum Category {
    NONE,
    TREASURE,
    SPELL,
    COMMAND,
    TREASURE_INSTANCE,
  }

  public static class Command {
    public static final int REST = 1;
    public static final int DUMP_STATUS = 2;
    public static final int EAT = 3;

    public int type;
    /**
     * Indexed by the command constants with slot 0 empty, so NAME_IDS and IMAGES must keep the
     * order REST, DUMP_STATUS, EAT.
     */
    public static final int NAME_IDS[] = {
        0,
        R.string.command_rest,
        R.string.command_dump_status,
        R.string.command_eat,
    };
    public static final ImageType IMAGES[] = {
      ImageType.NULL,
      ImageType.COMMAND_REST,
      ImageType.SPELL,
      ImageType.COMMAND_EAT,
    };

    public Command(int type) {
      this.type = type;
    }

    /**
     * For EAT (3) this gives the command_eat name and the COMMAND_EAT image; type must be 1 to 3,
     * since larger values fall off the tables.
     */
    public static Selection createSelection(Context context, int type) {
      Selection result = new Selection(Category.COMMAND,
          type,
          context.getString(NAME_IDS[type]));
      result.imageIndex = IMAGES[type];
      return result;
    }
  }

  /**
   * Shared, ready-made rest entry with a fixed English name and no image set.
   */
  public static final Selection COMMAND_REST = new Selection(Category.COMMAND,
      Command.REST,
      "rest");

  public Category category;
  public int type;
  public String name;
  public ImageType imageIndex;
  public int cost;
  public int count;
  public Treasure treasure;

  public Selection(Category category, int type, String name) {
    this.category = category;
    this.type = type;
    this.name = name;
  }

  public Selection() {
  }

  public boolean isSpell() {
    return category == Category.SPELL;
  }

  public boolean isTreasure() {
    return category == Category.TREASURE;
  }

  public boolean isCommand() {
    return category == Category.COMMAND;
  }
}
