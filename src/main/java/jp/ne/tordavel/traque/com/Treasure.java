/*
 * Models one carried item and holds game-wide tables for all item types. init must run first: it
 * fills the per-type display names, unidentified names, spawn weights and images from the
 * treasures XML resource, clears which types are known, and makes a random three-letter label for
 * each type. Each item pairs that shared per-type knowledge with its own identified flag and
 * curse, and getName picks its label from both. getRandomTreasureType draws a type weighted by the
 * loaded ratios, and getTag groups clearly identified normal items by type with counts.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.traque.hack.R;

public class Treasure {

  public enum CurseType { NORMAL, CURSED, BLESSED }
  public enum TreasureType {
    NULL,
    TORCH,
    ENERGY_POTION,
    XRAY_SCROLL,
    MAP_SCROLL,
    BOMB,
    SHIELD_SCROLL,
    SMALL_BOMB,
    FRUIT_JUICE,
    POISON_POTION,
    IDENT_SCROLL,
    SLEEP_SCROLL,
    SUMMON_SCROLL,
    TELEPORT_SCROLL,
    SPEED_POTION,

    MAX
  }

  /**
   * Every per-type array is indexed by TreasureType ordinal and sized by MAX, so MAX has no slot
   * of its own; adding a type before MAX grows all of them.
   */
  public static int[] RANDOM_RATIO = new int[TreasureType.MAX.ordinal()];
  public static String[] DISPLAY_NAMES = new String[TreasureType.MAX.ordinal()];
  public static String[] UNIDENT_NAMES = new String[TreasureType.MAX.ordinal()];
  public static ImageType[] IMAGE_IXS = new ImageType[TreasureType.MAX.ordinal()];
  /**
   * Built lazily on the first draw from RANDOM_RATIO and kept afterwards, so later changes to the
   * ratios do not reach it.
   */
  private static List<Integer> sRandomTable;
  private static final String sUnidentifiedNameSeed =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  /**
   * Shared record of which types the player has learned; identify sets an entry and init clears
   * them all.
   */
  public static boolean[] sNameIdentifyTable =
      new boolean[TreasureType.MAX.ordinal()];
  public static String[] sIndifiniteNames =
      new String[TreasureType.MAX.ordinal()];

  public int value = 100;
  public TreasureType type;
  public CurseType curseType = CurseType.NORMAL;
  public boolean identified = false;

  public static void init(Context context) {
    XmlResourceParser parser = context.getResources().getXml(R.xml.treasures);
    try {
      int type = parser.getEventType();
      while (type != XmlPullParser.END_DOCUMENT) {
        // Only start tags named treasure are read; every other event just advances the parser.
        if (type == XmlPullParser.START_TAG) {
          if ("treasure".equals(parser.getName())) {
            final String name = parser.getAttributeValue(null, "name");
            Utils.log("Loading Treasure: " + name);
            final String displayName = context.getString(
                parser.getAttributeResourceValue(null, "displayName", 0));
            final String unidentifiedName = context.getString(
                parser.getAttributeResourceValue(null, "unidentifiedName", 0));
            final int ratio = parser.getAttributeIntValue(null, "ratio", 0);
            final String imageType = parser.getAttributeValue(null, "imageType");

            // name and imageType must match enum constant names exactly; otherwise valueOf throws
            // and init aborts.
            TreasureType tt = TreasureType.valueOf(name);
            int ix = tt.ordinal();
            DISPLAY_NAMES[ix] = displayName;
            UNIDENT_NAMES[ix] = unidentifiedName;
            RANDOM_RATIO[ix] = ratio;
            IMAGE_IXS[ix] = ImageType.valueOf(imageType);
          }
        }

        type = parser.next();
      }
    } catch (Exception e) {
      // Any parse or lookup error becomes unchecked, so a malformed resource stops init.
      throw new RuntimeException(e);
    } finally {
      parser.close();
    }

    for (int i = 0; i < sNameIdentifyTable.length; i++) {
      sNameIdentifyTable[i] = false;
    }
    // Each type gets three random capital letters plus a question mark, such as QZM?; two types
    // may draw the same label.
    for (int i = 0; i < sIndifiniteNames.length; i++) {
      StringBuffer buf = new StringBuffer();
      for (int j = 0; j < 3; j++) {
        buf.append(sUnidentifiedNameSeed.charAt(
            (int) (Math.random() * sUnidentifiedNameSeed.length())));
      }
      buf.append("?");
      sIndifiniteNames[i] = buf.toString();
    }
  }

  public Treasure(int itype) {
    // itype is an ordinal; values outside the enum's range throw.
    this.type = TreasureType.values()[itype];
  }

  public Treasure(TreasureType type) {
    this.type = type;
  }

  public String getName(Context context) {
    final String result;
    final int itype = type.ordinal();
    // Three stages. An unknown type shows the random label; a known type on an unchecked item
    // shows the type name in the identified format; a fully known item shows blessed or cursed
    // wording, or the bare name.
    if (! sNameIdentifyTable[itype]) {
      result = context.getString(R.string.unidentified_treasure,
          UNIDENT_NAMES[itype], sIndifiniteNames[itype]);
    } else if (! identified) {
      result = context.getString(R.string.name_identified_treasure,
          DISPLAY_NAMES[itype]);
    } else {
      switch (curseType) {
      case BLESSED:
        result = context.getString(R.string.name_blessed_treasure,
            DISPLAY_NAMES[itype]);
        break;
      case CURSED:
        result = context.getString(R.string.name_cursed_treasure,
            DISPLAY_NAMES[itype]);
        break;
      default:
        result = DISPLAY_NAMES[itype];
        break;
      }
    }

    return result;
  }

  public static class Tag {
    public int count;
    public String name;
    public TreasureType type;

    public ImageType getImageIndex() {
      return IMAGE_IXS[type.ordinal()];
    }
  }

  /**
   * Returns different name list of clearly identified Treasures.
   */
  public static List<Tag> getTag(Context context, List<Treasure> treasureList) {
    List<Tag> tagList = new ArrayList<Tag>();
    for (Treasure tre : treasureList) {
      if (tre.isClearlyIdentified() &&
          tre.curseType == Treasure.CurseType.NORMAL) {
        boolean found = false;
        for (Tag tag : tagList) {
          // A later item of a type already tagged only raises the count; the tag keeps the name of
          // the first item of that type.
          if (tag.type == tre.type) {
            tag.count++;
            found = true;
            break;
          }
        }
        // For example, two clearly identified normal torches and one bomb give TORCH with count 2
        // and BOMB with count 1; cursed, blessed and unidentified items are skipped.
        if (! found) {
          Tag tag = new Tag();
          tag.count = 1;
          tag.type = tre.type;
          tag.name = tre.getName(context);
          tagList.add(tag);
        }
      }
    }
    return tagList;
  }

  public static ImageType getImageIndex(int type) {
    return IMAGE_IXS[type];
  }

  public boolean isNameIdentified() {
    return sNameIdentifyTable[type.ordinal()];
  }

  public boolean isIndivisualIdentified() {
    return identified;
  }

  public boolean isClearlyIdentified() {
    return isNameIdentified() && isIndivisualIdentified();
  }

  public static void identify(TreasureType type) {
    // Affects every item of the type at once, including ones already carried.
    sNameIdentifyTable[type.ordinal()] = true;
  }

  public static int getRandomTreasureType() {
    if (null == sRandomTable) {
      sRandomTable = new ArrayList<Integer>();
      // Each ordinal appears RANDOM_RATIO times; with ratio 3 for TORCH, 1 for BOMB and 0
      // elsewhere, a torch comes up 3 draws in 4.
      for (int i = 0; i < RANDOM_RATIO.length; i++) {
        for (int j = 0; j < RANDOM_RATIO[i]; j++) {
          sRandomTable.add(i);
        }
      }
    }
    // Returns an ordinal rather than the enum, suited to Treasure(int).
    return sRandomTable.get((int) (Math.random() * sRandomTable.size()));
  }

  public void randomCurse() {
    // One draw decides both cases: below 0.2 the item becomes cursed, above 0.8 blessed, and
    // otherwise the curse stays as it was, giving about a 20% chance each way.
    final double random = Math.random();
    if (random < 0.2) {
      this.curseType = CurseType.CURSED;
    }
    if (random > 0.8) {
      this.curseType = CurseType.BLESSED;
    }
  }
}
