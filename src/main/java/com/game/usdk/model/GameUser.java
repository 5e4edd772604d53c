package com.game.usdk.model;

/**
 * The player as the unified SDK's server knows him after the platform token was verified.
 */
public class GameUser {

    private String token;

    public GameUser(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
