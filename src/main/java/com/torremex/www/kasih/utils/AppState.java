package com.torremex.www.kasih.utils;

import com.torremex.www.kasih.data.LocalDatabase;

/**
 * Static fields shared by the whole process. They are reset to these initial values whenever the
 * process restarts.
 */
public class AppState {
    public static LocalDatabase userStore = new LocalDatabase();
    public static com.google.gson.Gson jsonHelper = new com.google.gson.Gson();

    public static String tempSessionToken = null;
    public static String sessionToken = null;
    public static String cachedPhone = null;
    public static String languageId = null;
    public static int launchCount = 0;
    public static String cachedId = null;
    public static String platformId = null;
    /**
     * The signed-in user's session token, set by AppUtils.initialize; null when nobody is signed in.
     */
    public static String currentUser = null;
}
