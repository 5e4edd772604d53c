/*
 * A plain bean the game fills and hands to GameUSDK.reportData, which passes it to the platform;
 * the base Platform.reportData does nothing with it, so only a platform that overrides it reads
 * these fields. Nothing here checks values, and each field keeps Java's default, null or 0, until
 * its setter runs.
 */
package com.game.usdk.model;

/**
 * Role data the game reports (data types 1001 to 1005).
 */
public class GameUGameData {

    /**
     * Which report this is; the setter takes any int, and nothing here limits it to the documented
     * range.
     */
    private int dataType;
    private String zoneId;
    private String zoneName;
    private String roleId;
    private String roleName;
    private String partyName;
    private String vipLevel;
    /**
     * Balance and level are ints and default to 0, so an unset value cannot be told apart from a
     * real zero.
     */
    private int balance;
    private int roleLevel;
    private String roleCTime;
    /**
     * Both times are kept as text in whatever format the game supplies; nothing here parses them.
     */
    private String roleLevelMTime;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleCTime(String roleCTime) {
        this.roleCTime = roleCTime;
    }

    public void setRoleLevelMTime(String roleLevelMTime) {
        this.roleLevelMTime = roleLevelMTime;
    }
}
