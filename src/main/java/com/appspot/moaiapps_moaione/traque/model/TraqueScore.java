package com.appspot.moaiapps_moaione.traque.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the traque.
 */
public final class TraqueScore extends GenericJson {

    /**
     * バージョン
     *
     * The value may be {@code null}.
     */
    @Key
    private String appVersion;
    /**
     * 階層
     *
     * The value may be {@code null}.
     */
    @Key
    private Integer dungeonLevel;
    /**
     * アイテムゲット
     *
     * The value may be {@code null}.
     */
    @Key
    private Integer itemsPickedUp;
    /**
     * 最後の状態
     *
     * The value may be {@code null}.
     */
    @Key
    private String lastStatus;
    /**
     * 倒した
     *
     * The value may be {@code null}.
     */
    @Key
    private Integer monstersDefeated;
    /**
     * レベル
     *
     * The value may be {@code null}.
     */
    @Key
    private Integer playerLevel;
    /**
     * 冒険者名
     *
     * The value may be {@code null}.
     */
    @Key
    private String playerName;
    /**
     * スコア
     *
     * The value may be {@code null}.
     */
    @Key
    private Integer score;

    /**
     * バージョン
     *
     * @return value or {@code null} for none
     */
    public String getAppVersion() {
        // All score fields are boxed, so null means "not set" rather than zero, and callers must
        // check before unboxing.
        return appVersion;
    }

    /**
     * バージョン
     *
     * @param appVersion appVersion or {@code null} for none
     */
    public TraqueScore setAppVersion(String appVersion) {
        // Setters return this so a score can be built in one chained expression.
        this.appVersion = appVersion;
        return this;
    }

    /**
     * 階層
     *
     * @return value or {@code null} for none
     */
    public Integer getDungeonLevel() {
        return dungeonLevel;
    }

    /**
     * 階層
     *
     * @param dungeonLevel dungeonLevel or {@code null} for none
     */
    public TraqueScore setDungeonLevel(Integer dungeonLevel) {
        // Any Integer fits; no range check is made on levels or counts.
        this.dungeonLevel = dungeonLevel;
        return this;
    }

    /**
     * アイテムゲット
     *
     * @return value or {@code null} for none
     */
    public Integer getItemsPickedUp() {
        return itemsPickedUp;
    }

    /**
     * アイテムゲット
     *
     * @param itemsPickedUp itemsPickedUp or {@code null} for none
     */
    public TraqueScore setItemsPickedUp(Integer itemsPickedUp) {
        this.itemsPickedUp = itemsPickedUp;
        return this;
    }

    /**
     * 最後の状態
     *
     * @return value or {@code null} for none
     */
    public String getLastStatus() {
        return lastStatus;
    }

    /**
     * 最後の状態
     *
     * @param lastStatus lastStatus or {@code null} for none
     */
    public TraqueScore setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
        return this;
    }

    /**
     * 倒した
     *
     * @return value or {@code null} for none
     */
    public Integer getMonstersDefeated() {
        return monstersDefeated;
    }

    /**
     * 倒した
     *
     * @param monstersDefeated monstersDefeated or {@code null} for none
     */
    public TraqueScore setMonstersDefeated(Integer monstersDefeated) {
        this.monstersDefeated = monstersDefeated;
        return this;
    }

    /**
     * レベル
     *
     * @return value or {@code null} for none
     */
    public Integer getPlayerLevel() {
        return playerLevel;
    }

    /**
     * レベル
     *
     * @param playerLevel playerLevel or {@code null} for none
     */
    public TraqueScore setPlayerLevel(Integer playerLevel) {
        this.playerLevel = playerLevel;
        return this;
    }

    /**
     * 冒険者名
     *
     * @return value or {@code null} for none
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * 冒険者名
     *
     * @param playerName playerName or {@code null} for none
     */
    public TraqueScore setPlayerName(String playerName) {
        this.playerName = playerName;
        return this;
    }

    /**
     * スコア
     *
     * @return value or {@code null} for none
     */
    public Integer getScore() {
        return score;
    }

    /**
     * スコア
     *
     * @param score score or {@code null} for none
     */
    public TraqueScore setScore(Integer score) {
        // The score is stored as given; nothing here recomputes it from the other counters.
        this.score = score;
        return this;
    }

    @Override
    public TraqueScore set(String fieldName, Object value) {
        return (TraqueScore) super.set(fieldName, value);
    }

    /**
     * The cast holds because clone returns an object of this same class.
     */
    @Override
    public TraqueScore clone() {
        return (TraqueScore) super.clone();
    }

}
