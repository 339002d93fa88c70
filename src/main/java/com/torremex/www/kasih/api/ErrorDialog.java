/*
 * Shows a centred, black-text dialog with an OK button for a failed request, titled with a
 * localized prefix and the error code.
 */
package com.torremex.www.kasih.api;

import android.content.Context;
import android.content.res.Resources;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.utils.Colors;

import java.lang.ref.WeakReference;

public class ErrorDialog
{
    public static void showError(WeakReference<Context> context, int code, String errorDetails)
    {

        // The referenced context must still exist, and get() is called again when the dialog is
        // built.
        Resources res=context.get().getResources();
        // Code 500 gives the Opps_st text, a space, then 500.
        String errormsg=res.getString(R.string.Opps_st)+ " "+code;
        // A null detail falls back to the SomeWrong_st text, while an empty string is shown as it
        // is.
        if(errorDetails==null)
        {
            errorDetails=res.getString(R.string.SomeWrong_st);
        }

        new MaterialDialog.Builder(context.get())
                .title(errormsg)
                .content(errorDetails)
                .titleGravity(GravityEnum.CENTER)
                .contentGravity(GravityEnum.CENTER)
                .contentColor(Colors.black).titleColor(Colors.black).positiveColor(Colors.black)
                .positiveText(R.string.oK_st)
                .callback(new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }
}
