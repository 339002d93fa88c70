/*
 * Builds the two strings LocalDatabase needs, a database file in the app's private files directory
 * and a fixed table name, computed once per instance from the given Context.
 */
package com.torremex.www.kasih.network;

import android.content.Context;

import java.io.File;

/**
 * Where the local store keeps its values: url is the path of the on-device database file and token
 * the name of its table. Both are passed with every LocalDatabase call.
 */
public class ApiHelper {

    public String url;
    public String token;

    public ApiHelper(Context context) {
        url = new File(context.getFilesDir(), "LocalDatabase.db").getPath();
        token = "Store";
    }
}
