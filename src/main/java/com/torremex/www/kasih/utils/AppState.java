package com.torremex.www.kasih.utils;

import com.torremex.www.kasih.api.ApiClient;

/**
 * Static fields shared by the whole process. They are reset to these initial values whenever the
 * process restarts.
 */
public class AppState {
    public static String sessionToken;
    public static ApiClient userStore = new ApiClient();
    public static c.c.b.e_2 jsonHelper = new c.c.b.e_2();

    public static String cachedName = null;
    public static String cachedEmail = null;
    public static String cachedPhone = null;
    public static String cachedToken = null;
    public static int launchCount = 0;
    public static String cachedId = null;
}
