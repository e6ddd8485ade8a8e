/*
 * Lists every image the game can draw. Each constant's ordinal is its slot in ImageManager's
 * bitmap array. MAX must stay last, because its ordinal sizes that array and it has no image of
 * its own.
 */
package jp.ne.tordavel.traque.com;

import android.graphics.Bitmap;

enum ImageType {
    NULL, // 0
    GROUND, // 1
    FIGHTER, // 2
    FIGHTER2, // 3
    WALL, // 4
    WALL_DAMAGED, // 5
    STAIR_UP, // 6
    STAIR_DOWN, // 7
    STONE_NORMAL, // 8
    WALL_HARD, // 9
    TREASURE, // 10
    TREASURE_OPEN, // 11
    SPRING, // 12
    SHLIME_BLUE, // 13
    SHLIME_BLUE_2, // 14
    FIGHTER3, // 15
    FIGHTER4, // 16
    UNDEAD_1, // 17
    UNDEAD_2, // 18
    BOMB, // 19
    CRASH, // 20
    CRASH2, // 21
    TORCH, // 22
    POTION, // 23
    SCROLL, // 24
    BUG_1, // 25
    BUG_2, // 26
    PHANTOM_1, // 27
    PHANTOM_2, // 28
    SPELL, // 29
    STOP, // 30
    SOLID_GROUND, // 31
    SPELL_TELEPORT, // 32
    SPELL_SHIELD, // 33
    SPELL_MAP, // 34
    SPELL_CLAIRVOYANCE, // 35
    SPELL_CANDLE, // 36
    CANDLE, // 37
    DRAGON_BREATH, // 38
    SMALL_BOMB, // 39
    SPELL_DRAGON_BREATH, // 40
    TRANSPARENT, // 41
    UNICORN_1, // 42
    UNICORN_2, // 43
    GRASS, // 44
    WELL, // 45
    SPELL_LIGHT, // 46
    DOOR, // 47
    MUSHROOM_1, // 48
    MUSHROOM_2, // 49
    FOOD_MEAT, // 50
    FOOD_VEGE, // 51
    SHLIME_YELLOW_1, // 52
    SHLIME_YELLOW_2, // 53
    BABY_DRAGON_1, // 54
    BABY_DRAGON_2, // 55
    FLOATING_EYE_1, // 56
    FLOATING_EYE_2, // 57
    COMMAND_EAT, // 58
    COMMAND_REST, // 59
    MAX 
    ;
    
    /**
     * Returns null if ImageManager.prepare has not loaded this constant. It cannot be used on MAX,
     * whose ordinal is one past the end of the array.
     */
    public Bitmap toBitmap() {
        return ImageManager.getInstance().getImage(this);
    }
}
