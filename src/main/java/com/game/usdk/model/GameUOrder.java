/*
 * A plain bean the game fills before GameUSDK.pay; Platform.pay copies every field into the form
 * it posts to the unified SDK's server, then passes the same object on to the platform's
 * payPlatform. Nothing here checks values, and each field keeps Java's default, null or 0, until
 * its setter runs.
 */
package com.game.usdk.model;

/**
 * One purchase as the game asks for it; the unified SDK's server turns it into its own order.
 */
public class GameUOrder {

    /**
     * Sent as "money" in its decimal text, so 600 goes out as "600"; an unset value goes out as
     * "0".
     */
    private int realPayMoney;
    /**
     * Sent as "radio" in its decimal text, like the money.
     */
    private int radio;
    /**
     * Sent as "server_id"; the name travels separately as "server_name".
     */
    private int serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private String orderTime;
    /**
     * Sent unchanged as "sign"; nothing here computes or checks it.
     */
    private String sign;
    /**
     * The game's own order id, sent as "cp_order_id"; the server's own order number comes back as
     * moid.
     */
    private String cpOrderId;
    private String productId;
    private String productName;
    /**
     * Sent as "ext" alongside the other fields; its content is left entirely to the game.
     */
    private String ext;

    public int getRealPayMoney() {
        return realPayMoney;
    }

    public void setRealPayMoney(int realPayMoney) {
        this.realPayMoney = realPayMoney;
    }

    public int getRadio() {
        return radio;
    }

    public void setRadio(int radio) {
        this.radio = radio;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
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

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
