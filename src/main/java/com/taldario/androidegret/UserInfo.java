/*
 * Holds a player profile that can be built from a JSON string and written back out as JSON. parse
 * copies only the keys present and leaves the others at their defaults. It also keeps the parsed
 * object, so toString returns that original JSON rather than current field values. Without a
 * successful parse, toString builds JSON from the fields instead.
 */
package com.taldario.androidegret;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public String uid;
    // 用户id
    public String userId;
    // 服务器id
    public String serverId;
    // 服务器名称
    public String serverName;
    // 用户渠道id
    public String channelUserId;
    //性别
    public String sex;
    // vipLevel
    public int vip;
    //玩家名称
    public String name;
    //玩家等级
    public int level;
    //玩家排名
    public int rank;
    //创建时间
    public long createTime;
    //sever id
    public int serverIdNum;
    //玩家元宝余额数
    public int balance;
    /**
     * Stays null when the key is absent or JSON null; toString then writes JSONObject.NULL.
     */
    public JSONObject friendParams;

    /**
     * Set only when parse completes; while non-null it is what toString returns, so later field
     * changes do not appear there.
     */
    public JSONObject jsonObject;

    /**
     * Malformed input is only logged, leaving whatever fields parse set before failing.
     */
    public UserInfo(String userInfo) {
        parse(userInfo);
    }

    public UserInfo() {
    }
    @Override
    public String toString() {
        if (jsonObject != null) {
            //返回解析时保存的数据
            return jsonObject.toString();
        } else {
            //手动拼json串
            JSONObject jsonObject = new JSONObject();
            try {
                // Null strings are written as "", and numeric fields as their values, 0 if never
                // set.
                jsonObject.put("uid", uid == null ? "" : uid);
                jsonObject.put("userId", userId==null?"":userId);
                jsonObject.put("serverId", serverId == null ? "" : serverId);
                jsonObject.put("serverName",serverName==null?"":serverName);
                jsonObject.put("channelUserId", channelUserId == null ? "" : channelUserId);
                jsonObject.put("sex", sex == null ? "" : sex);
                jsonObject.put("vip", vip);
                jsonObject.put("name", name==null?"":name);
                jsonObject.put("level", level);
                jsonObject.put("rank", rank);
                jsonObject.put("serverIdNum",serverIdNum);
                jsonObject.put("createTime", createTime);
                jsonObject.put("balance", balance);
                jsonObject.put("friendParams", friendParams == null ? JSONObject.NULL : friendParams);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }

    }

    public void parse(String info) {
        try {
            // Invalid JSON, or a value that cannot be converted, throws here or in a getter.
            // Fields read before that keep their new values, and jsonObject stays unset.
            JSONObject jsonObj = new JSONObject(info);

            if(jsonObj.has("uid")) {
                this.uid = jsonObj.getString("uid");
            }
            if(jsonObj.has("userId")) {
                this.userId = jsonObj.getString("userId");
            }
            if(jsonObj.has("serverId")) {
                this.serverId = jsonObj.getString("serverId");
            }
            if(jsonObj.has("serverName")) {
                this.serverName = jsonObj.getString("serverName");
            }
            if(jsonObj.has("channelUserId")) {
                this.channelUserId = jsonObj.getString("channelUserId");
            }
            if(jsonObj.has("sex")) {
                this.sex = jsonObj.getString("sex");
            }
            if(jsonObj.has("vip")) {
                // getInt also accepts numeric strings: "vip":"3" gives 3, while "vip":"x" ends
                // parsing.
                this.vip = jsonObj.getInt("vip");
            }
            if(jsonObj.has("name")) {
                this.name = jsonObj.getString("name");
            }
            if(jsonObj.has("level")) {
                this.level = jsonObj.getInt("level");
            }
            if(jsonObj.has("rank")) {
                this.rank = jsonObj.getInt("rank");
            }
            if(jsonObj.has("createTime")) {
                this.createTime = jsonObj.getLong("createTime");
            }
            if(jsonObj.has("serverIdNum")) {
                this.serverIdNum = jsonObj.getInt("serverIdNum");
            }
            if(jsonObj.has("balance")) {
                this.balance = jsonObj.getInt("balance");
            }
            // A JSON null is skipped, so the field keeps any earlier value.
            if(jsonObj.has("friendParams")&&!jsonObj.isNull("friendParams")) {
                this.friendParams = jsonObj.getJSONObject("friendParams");
            }

            jsonObject = jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
