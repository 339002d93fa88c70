package com.torremex.www.kasih.api;

import android.content.Context;
import android.content.res.Resources;

import c.a.a.e_2;
import c.a.a.f_2;

import com.torremex.www.kasih.R;
import com.torremex.www.kasih.utils.Colors;

import java.lang.ref.WeakReference;

public class ErrorDialog
{
    /**
     * The referent must still exist; if get() returns null, the first call throws before any
     * dialog is built.
     */
    public static void showError(WeakReference<Context> context, int code, String errorDetails)
    {

        Resources res=context.get().getResources();
        // Code 500 gives the Opps_st text followed by " 500".
        String errormsg=res.getString(R.string.Opps_st)+ " "+code;
        // Null falls back to SomeWrong_st; an empty string is kept as it is.
        if(errorDetails==null)
        {
            errorDetails=res.getString(R.string.SomeWrong_st);
        }

        new f_2.d_2(context.get())
                .H(errormsg)
                .h(errorDetails)
                .K(e_2.CENTER)
                .k(e_2.CENTER)
                .i(Colors.black).I(Colors.black).z(Colors.black)
                .C(R.string.oK_st)
                .c(new f_2.e_2()
                {
                    @Override
                    public void d(f_2 dialog)
                    {
                        dialog.dismiss();
                    }
                }).F();
    }
}
