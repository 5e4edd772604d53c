/*
 * Player and role details for the SDK, with mType set from the change type. toString leaves out
 * the VIP level, party name and balance.
 */
package com.veltevio.sdk.access;

public class GPSDKPlayerInfo {
    // changeType 决定: 102 新角色, 101 升级, 100 进入游戏, -1 重复进入
    public int mType;
    public String mGameLevel;
    public String mPlayerId;
    public String mPlayerNickName;
    public String mServerId;
    public String mServerName;
    public String mGameVipLevel;
    public String mPartyName;
    public int mBalance;

    @Override
    public String toString() {
        return "GPSDKPlayerInfo{mType=" + mType + ", mGameLevel=" + mGameLevel + ", mPlayerId=" + mPlayerId
                + ", mPlayerNickName=" + mPlayerNickName + ", mServerId=" + mServerId + ", mServerName=" + mServerName + "}";
    }
}
