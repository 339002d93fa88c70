/*
 * Static helpers whose only state lives in AppState and in one private SharedPreferences file.
 * Preferences are written with apply, so saves return before they reach disk; initialize copies
 * saved values into AppState fields and logout removes them from both places. The rest are
 * independent one-call helpers for toasts, window colors, tinting, opening a chat link, device
 * facts, ids, validation and digit localization.
 */
package com.torremex.www.kasih.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.SignUp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * Application wide helpers: saved preferences, the session kept in AppState, messages and small
 * view and text helpers.
 */
public class AppUtils {

    /**
     * Every preference is kept in this one file.
     */
    private static final String PREFERENCES = "AppPreferences";

    /**
     * MODE_PRIVATE keeps the file to this app; every helper opens the same file, so all keys share
     * one namespace.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void savePreference(String key, String value, Context context) {
        // apply writes to disk in the background, but a later load in the same process already
        // sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is saved under key.
     */
    public static String loadString(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void saveBoolean(String key, boolean value, Context context) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns false when nothing is saved under key.
     */
    public static boolean getBooleanPref(String key, Context context) {
        return preferences(context).getBoolean(key, false);
    }

    public static void saveInt(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns 0 when nothing is saved under key.
     */
    public static int getInt(String key, Context context) {
        return preferences(context).getInt(key, 0);
    }

    public static void removePreference(String key, Context context) {
        preferences(context).edit().remove(key).apply();
    }

    /**
     * Restores the saved session and language into AppState at app start: the access token
     * ("bearer ..." as saved), the session token, the temporary sign-up token and the language
     * code with its id ("1" for "ar", "2" otherwise). currentUser is the session token, so it is
     * null when nobody is signed in.
     */
    public static void initialize(Activity activity) {
        // Each field is assigned even when its key is missing, so a missing key resets that field
        // to null.
        AppState.cachedId = loadString("AccessToken", activity);
        AppState.sessionToken = loadString("SessionToken", activity);
        AppState.tempSessionToken = loadString("TempSessionToken", activity);
        AppState.cachedPhone = loadString("UserLanguage", activity);
        // languageId is left as it was when no language is saved; for example "ar" gives "1" and
        // "en" gives "2".
        if (AppState.cachedPhone != null) {
            if (AppState.cachedPhone.equals("ar")) {
                AppState.languageId = "1";
            } else {
                AppState.languageId = "2";
            }
        }
        AppState.currentUser = AppState.sessionToken;
    }

    /**
     * Forgets the signed-in user (saved tokens, profile flags and their AppState copies) and opens
     * SignUp as a new task. Works from any Context and any thread.
     */
    public static void logout(Context context) {
        // UserLanguage is not removed, so the language choice survives logout.
        removePreference("AccessToken", context);
        removePreference("SessionToken", context);
        removePreference("TempSessionToken", context);
        removePreference("isCompleted", context);
        removePreference("customerMobile", context);
        removePreference("IsCustomer", context);
        removePreference("UserCode", context);
        // Only these four fields are cleared; cachedPhone and languageId keep the language.
        AppState.cachedId = null;
        AppState.sessionToken = null;
        AppState.tempSessionToken = null;
        AppState.currentUser = null;

        Intent intent = new Intent(context, SignUp.class);
        // NEW_TASK lets a Context that is not an activity start it, and CLEAR_TASK with it empties
        // the task, so back cannot return to the screens that were open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Rounds half up to the given number of decimals, for example 2.675 to 2.68.
     */
    public static double round(double value, int places) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 is rounded
        // as written rather than as its binary value, which is slightly below it.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static void showMessage(Context context, String message) {
        // A Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tints the EditText's underline with color.
     */
    public static void tintEditText(EditText editText, int color) {
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    /**
     * Window set-up shared by the screens: the status bar gets the app's dark primary color.
     */
    public static void prepareActivity(Activity activity) {
        Window window = activity.getWindow();
        // Clearing translucent status and drawing system bar backgrounds are both needed for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * Opens a WhatsApp chat with phone (international form, for example "+15555550100") with text
     * typed in, or the same chat page in a browser when WhatsApp is not installed.
     */
    public static void openWhatsApp(Activity activity, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Every non-digit is stripped, so "+1 555-555-0100" becomes "15555550100", and Uri.encode
        // escapes the text so spaces and & cannot break the query.
        intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phone.replaceAll("[^0-9]", "") + "&text=" + Uri.encode(text)));
        activity.startActivity(intent);
    }

    /**
     * Display size in pixels: x is the width, y the height.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Filled from the default display, so width and height follow the current rotation.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Manufacturer and model, for example "Google Pixel 4".
     */
    public static String getDeviceName() {
        // The check is case sensitive: MODEL "Pixel 4" with MANUFACTURER "Google" gives "Google
        // Pixel 4", while a MODEL of "Google Pixel 4" is returned as it is.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A new random id, different on every call.
     */
    public static String generateUniqueId() {
        // A random version 4 UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    public static boolean isValidEmail(String email) {
        // matches needs the whole string to fit Android's EMAIL_ADDRESS pattern, so an address
        // followed by a space fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows drawable in imageView tinted with color.
     */
    public static void setTintedDrawable(ImageView imageView, Drawable drawable, int color) {
        // mutate comes first so the tint changes this drawable only and not others that share its
        // state, such as other uses of the same resource.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        imageView.setImageDrawable(tinted);
    }

    /**
     * Writes the digits 0-9 of text as Arabic-Indic digits, for example "11:30" as "١١:٣٠". Other
     * characters stay as they are.
     */
    public static String localizeDigits(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                // The Arabic-Indic digits start at U+0660 in the same order as 0 to 9, so the
                // offset c - '0' picks the match; '7' gives U+0667.
                builder.append((char) ('\u0660' + (c - '0')));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
