package com.jalneto.dragon.m;

/**
 * Values GameApplication sets at start.
 */
public class GameEnvironment {
    /** The game's page, from the game_url setting. */
    public static String GAMEURL;
    /** This device's client id, kept in the device file. */
    public static String UserAccountInfoClientId;
}
