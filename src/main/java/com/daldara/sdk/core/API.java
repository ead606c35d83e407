/*
 * One static field shared by the whole JVM, so a token outlives the plug-in that set it.
 */
package com.daldara.sdk.core;

/**
 * The signed-in player's bearer token, set by PluginInstance.loginRequest and read by
 * EarnCoinRequest. Null until a login succeeds.
 */
public class API {
    public static String authToken;
}
