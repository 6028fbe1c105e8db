package com.melnonex.pointzero8;

/**
 * Where the app's site and its API server are.
 */
public class Configuration {
    // The server root that the API paths are appended to: the local server of stubs/ by default.
    public static String apiUrl = "http://localhost:8080";
    // The page that the app opens; each online navigation is kept here.
    public static String onlineUrlRedirect = apiUrl + "/";
}
