/*
 * Holds one gift entry of the list reply; parseObject fills all fields from a single JSON object.
 * When a key is missing, string fields become empty strings and int fields become 0, so no field
 * is null after parsing.
 */
package com.elnezo.account.floating.http;

import org.json.JSONObject;

public class GiftInfo {

    public String giftId;   //礼包ID
    public String softId;   //软件ID
    public String sort;     //分类
    public String tj;       //推荐
    public String name;     //礼包名称
    public String type;     //礼包类型
    public String content;  //礼包内容
    public String tip;      //领取说明
    public String startTime;//开始时间
    public String startDate;//开始日期
    public String endTime;  //结束时间
    public String endDate;  //结束日期
    public int status;      //状态
    public int total;       //礼包总数
    public int sent;        //已领数量
    public String addtime;  //添加时间
    public String userGiftCode;  //领取的礼包码
    public int btnStatus;  //领取礼包按钮状态



    public void parseObject(JSONObject infoObj) {
        // The JSON key is id, stored as giftId.
        this.giftId = infoObj.optString("id");
        this.softId = infoObj.optString("softId");
        this.sort = infoObj.optString("sort");
        this.tj = infoObj.optString("tj");
        this.name = infoObj.optString("name");
        this.type = infoObj.optString("type");
        this.content = infoObj.optString("content");
        this.tip = infoObj.optString("tip");
        this.startTime = infoObj.optString("startTime");
        this.startDate = infoObj.optString("startDate");

        this.endTime = infoObj.optString("endTime");
        this.endDate = infoObj.optString("endDate");
        // status, total, sent and btnStatus use optInt, so a numeric string such as "12" is read
        // as 12 and anything unparsable gives 0.
        this.status = infoObj.optInt("status");
        this.total = infoObj.optInt("total");
        this.sent = infoObj.optInt("sent");
        // The JSON key is addTime with a capital T, while the field is addtime.
        this.addtime = infoObj.optString("addTime");
        this.userGiftCode = infoObj.optString("userGiftCode");
        this.btnStatus = infoObj.optInt("btnStatus");
    }
}
