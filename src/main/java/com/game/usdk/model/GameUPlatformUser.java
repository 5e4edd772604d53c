package com.game.usdk.model;

import android.content.Context;

/**
 * The player as the platform signed him in, before the unified SDK's server verified him.
 */
public class GameUPlatformUser {

    private String ptoken;
    private String puid;
    private String puname;

    public GameUPlatformUser(Context context) {
    }

    public String getPtoken() {
        return ptoken;
    }

    public void setPtoken(String ptoken) {
        this.ptoken = ptoken;
    }

    public String getPuid() {
        return puid;
    }

    public void setPuid(String puid) {
        this.puid = puid;
    }

    public String getPuname() {
        return puname;
    }

    public void setPuname(String puname) {
        this.puname = puname;
    }
}
