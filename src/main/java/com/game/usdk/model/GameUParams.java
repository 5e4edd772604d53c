package com.game.usdk.model;

import java.util.Properties;

/**
 * The unified SDK's configuration shipped with the app (assets/usdk.properties).
 */
public class GameUParams {

    private Properties properties;

    public GameUParams(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }
}
