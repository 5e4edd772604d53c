/*
 * Holds a channel constant and tests whether a channel name equals "wan37".
 */
package com.taldario.androidegret;

public class PlatformName {

    public final static String CHANNEL_UC = "uc";

    public static final boolean testChannel(String channel){
        return  channel!=null&&"wan37"!=null?channel.equals("wan37"):false;   }

}
