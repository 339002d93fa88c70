/*
 * Builds and shows the app's modal messages with the MaterialDialogs builder: loading, busy,
 * error, no-connection, price-limit and order-time notices, plus a custom website dialog. Most use
 * black title, content and button colors. Methods taking a WeakReference read the activity from it
 * when building, so the activity must still be alive at that moment. Only showLoadingDialog
 * returns its dialog unshown; the others show theirs at once.
 */
package com.torremex.www.kasih.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.items.OrderPossibilityResult;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogUtils {

    /**
     * Shared opaque black used by several dialogs for title, content and button text. Because it
     * is public and non-final, any caller can change it for all later dialogs.
     */
    public static int blackColor = Color.parseColor("#000000");

    /**
     * Displays loading dialog. Usage Provide context of current activity to the method. and to dismiss call dismiss() on returned dialog.
     *
     * @param activity
     * @return
     */
    public static MaterialDialog showLoadingDialog(Activity activity) {
        // The caller gets the built dialog and must call show() and later dismiss() itself.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.Loading_st);
        builder.content(R.string.pleaseWait_st);
        builder.progress(true, 0);
        builder.widgetColor(blackColor);
        builder.contentColor(blackColor);
        builder.titleColor(blackColor);
        // Not cancelable, so back presses and outside taps do not close it; only the caller's
        // dismiss() does.
        builder.cancelable(false);
        return builder.build();
    }

    /**
     * Use in onBackPressed() method of Activities that don't have Back button
     */
    public static void showCannotGoBackDialog(Activity a) {
        // With a null activity nothing is shown.
        if (a != null) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(a);
            builder.title(R.string.Youcantgoback_st);
            builder.content(R.string.Pleasecompletetherequiredfields_st);
            builder.contentColor(DialogUtils.blackColor);
            builder.titleColor(DialogUtils.blackColor);
            builder.positiveColor(DialogUtils.blackColor);
            builder.positiveText(R.string.oK_st);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {

                }
            });
            // Not cancelable, so the user has to use the OK button to leave the dialog.
            builder.cancelable(false);
            builder.show();
        }
    }

    /**
     * Shows busy dialog
     *
     * @param weakReference
     */
    public static void showBusyDialog(WeakReference<Activity> weakReference) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(weakReference.get());
        builder.title(R.string.app_name);
        builder.content(R.string.BusyDesc_st);
        builder.contentColorRes(R.color.black);
        builder.titleColorRes(R.color.black);
        builder.positiveColorRes(R.color.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Displays dialog with message.
     *
     * @param weakReference
     * @param message
     */
    public static void showErrorDialog(WeakReference<Activity> weakReference, String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(weakReference.get());
        builder.title(R.string.app_name);
        builder.content(message);
        builder.contentColorRes(R.color.black);
        builder.titleColorRes(R.color.black);
        builder.positiveColorRes(R.color.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

    /**
     * Displays website dialog
     *
     * @param a
     */
    public static void showWebsiteDialog(Activity a) {
        // Uses a plain Dialog with the website_dialog layout instead of MaterialDialogs.
        // setContentView must come before the findViewById calls below, which only find views from
        // that layout.
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the website text or btn_dialog closes it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.website_dialog);
        TextView websiteText = dialog.findViewById(R.id.websiteText);
        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the browser opens, so the dialog is gone when the user returns.
                dialog.dismiss();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.studio.example"));
                a.startActivity(browserIntent);
            }
        });

        TextView btn_dialog = dialog.findViewById(R.id.btn_dialog);
        btn_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // ColorDrawable(0) is fully transparent, so only the layout's own background is visible
        // instead of the default window frame.
        dialog.getWindow().setBackgroundDrawable((new ColorDrawable(0)));

        dialog.show();

    }

    /**
     * Returns whether NetworkUtils reports a connection. When offline, it shows a non-blocking
     * notice and returns false at once. Pressing OK later finishes the activity only when
     * showDialog is true, so pass false to keep the screen open.
     */
    public static boolean ensureInternet(final Activity a, final boolean showDialog) {
        boolean internet;
        if (NetworkUtils.isConnected(a)) {
            internet = true;
        } else {
            internet = false;
            MaterialDialog.Builder builder = new MaterialDialog.Builder(a);
            builder.title(R.string.noIntenetTitle_st);
            builder.content(R.string.noIntenetDesc_st);
            builder.contentColor(DialogUtils.blackColor);
            builder.titleColor(DialogUtils.blackColor);
            builder.positiveColor(DialogUtils.blackColor);
            builder.positiveText(R.string.oK_st);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    if (showDialog) {
                        a.finish();
                    }
                }
            });
            builder.show();
        }
        return internet;
    }

    /**
     * Displays dialog about price limitation
     *
     * @param a
     * @param priceLimit
     * @param c
     */
    public static void showPriceLimitDialog(Activity a, double priceLimit, String c) {
        if (a != null) {
            // The message is the resource text, then priceLimit, then c, each after a space. A
            // priceLimit of 50 prints as '50.0' because it is a double.
            String message = a.getResources().getString(R.string.TotalPriceLimitation_st) + " " + priceLimit + " " + c;
            MaterialDialog.Builder builder = new MaterialDialog.Builder(a);
            builder.title(R.string.app_name);
            builder.content(message);
            builder.contentColor(DialogUtils.blackColor);
            builder.titleColor(DialogUtils.blackColor);
            builder.positiveColor(DialogUtils.blackColor);
            builder.positiveText(R.string.oK_st);
            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {

                }
            });
            builder.cancelable(false);
            builder.show();
        }
    }

    /**
     * Shows dialog about Order Time Possibility From and To
     *
     * @param weakReference
     * @param detail
     * @param from
     */
    public static void showOrderTimeDialog(WeakReference<Activity> weakReference, OrderPossibilityResult detail, boolean from) {
        // err marks a missing start time for the chosen window; when set, parsing is skipped and a
        // fallback message is chosen below.
        boolean err = false;
        String messageFinal;
        String fromTime = "", toTime = "";
        // from selects the order window (getFromDate/getToDate); otherwise the delivery window is
        // used. Only the start value is checked for null.
        if (from) {
            if (detail.getFromDate() != null) {
                fromTime = detail.getFromDate();
                toTime = detail.getToDate();
            } else {
                err = true;

            }
        } else {
            if (detail.getDeliveryFromDate() != null) {
                fromTime = detail.getDeliveryFromDate();
                toTime = detail.getDeliveryToDate();
            } else {
                err = true;
            }
        }
        if (!err) {
            // 'HH:mm' reads 24-hour text such as '21:00'. Only hour and minute are used later, so
            // the date part of the parsed Date does not matter.
            SimpleDateFormat curFormater = new SimpleDateFormat("HH:mm");
            try {
                Date fromTimeDate = curFormater.parse(fromTime);

                Date toTimeDate = curFormater.parse(toTime);


                // The parser and both Calendars use the default time zone, so HOUR_OF_DAY returns
                // the hour written in the text.
                Calendar calendarFrom = Calendar.getInstance();
                calendarFrom.setTime(fromTimeDate);
                Calendar calendarTo = Calendar.getInstance();
                calendarTo.setTime(toTimeDate);

                String message = "";

                // Hour of day decides whether each end is labelled Morning (before 12) or Evening.
                // The shown hour is on a 12-hour clock (1 to 12), so 13:05 appears as "1:05" with
                // Evening.
                int fHour = calendarFrom.get(Calendar.HOUR_OF_DAY);
                int tHour = calendarTo.get(Calendar.HOUR_OF_DAY);
                // Calendar.HOUR gives 0 for the noon and midnight hours, shown as 12
                int fShownHour = fHour % 12 == 0 ? 12 : fHour % 12;
                int tShownHour = tHour % 12 == 0 ? 12 : tHour % 12;
                // %02d pads minutes to two digits, so 5 becomes '05'; Locale.US keeps ASCII digits
                // whatever the device locale.
                String fMin = String.format(Locale.US,"%02d",calendarFrom.get(Calendar.MINUTE));
                String tMin = String.format(Locale.US, "%02d",calendarTo.get(Calendar.MINUTE));

                // Each end is labelled by its own hour, which gives four label pairs. For 09:30 to
                // 21:00, fHour is 9 and tHour is 21, so the third branch runs and passes '9:30'
                // with Morning and '9:00' with Evening as the two format arguments of
                // NotReceivingOrders_st.
                if (fHour >= 12 && tHour >= 12) {

                    message = weakReference.get().getResources().getString(R.string.NotReceivingOrders_st, fShownHour + ":" + fMin + " " + weakReference.get().getResources().getString(R.string.Evening_st), tShownHour + ":" + tMin + " " + weakReference.get().getResources().getString(R.string.Evening_st));

                } else if (fHour < 12 && tHour < 12) {

                    message = weakReference.get().getResources().getString(R.string.NotReceivingOrders_st, fShownHour + ":" + fMin + " " + weakReference.get().getResources().getString(R.string.Morning_st), tShownHour + ":" + tMin + " " + weakReference.get().getResources().getString(R.string.Morning_st));

                } else if (fHour < 12 && tHour >= 12) {

                    message = weakReference.get().getResources().getString(R.string.NotReceivingOrders_st, fShownHour + ":" + fMin + " " + weakReference.get().getResources().getString(R.string.Morning_st), tShownHour + ":" + tMin + " " + weakReference.get().getResources().getString(R.string.Evening_st));
                } else {
                    // The remaining case is a start at or after noon and an end before noon; for
                    // example, 22:00 to 06:00 gives '10:00' with Evening and '6:00' with Morning.
                    message = weakReference.get().getResources().getString(R.string.NotReceivingOrders_st, fShownHour + ":" + fMin + " " + weakReference.get().getResources().getString(R.string.Evening_st), tShownHour + ":" + tMin + " " + weakReference.get().getResources().getString(R.string.Morning_st));

                }

                messageFinal = message;


            } catch (ParseException ex) {
                // On a parse failure the body is empty, but the dialog is still shown.
                messageFinal = "";
            }
        } else {
            // With no start time, the order window reports Error42_st and the delivery window
            // reports ScheduladNotAvailable_st.
            if (from) {
                messageFinal = weakReference.get().getString(R.string.Error42_st);
            } else {
                messageFinal = weakReference.get().getString(R.string.ScheduladNotAvailable_st);
            }
        }
        // Every branch above sets messageFinal and reaches this builder. Colors here come from
        // Colors.black rather than blackColor.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(weakReference.get());
        builder.title(R.string.app_name);
        builder.content(messageFinal);
        builder.contentColor(Colors.black);
        builder.titleColor(Colors.black);
        builder.positiveColor(Colors.black);
        builder.positiveText(R.string.oK_st);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }

        });
        builder.show();
    }

}
