package com.torremex.www.kasih.api;

import android.app.Activity;
import android.content.Context;

import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import g.a0;
import g.c0;
import g.u;
import g.x;

import j.r;
import j.s;

import java.util.concurrent.TimeUnit;

public class ApiClient
{

    public static String baseUrl = "https://api.store.example/WebAPI/api/";

    private ApiService service;

    private static ApiClient instance;


    /**
     * Only the first call builds the client; the context it receives is kept for every later
     * request, and later context arguments are ignored.
     */
    public static ApiClient getInstance(Context context)
    {
        if (instance==null)
        {
            instance=new ApiClient(context);
        }
        return instance;
    }


    private ApiClient(final Context context)
    {
        setupClient(context);
    }


    private void setupClient(final Context context)
    {

        x.b_2 client=new x.b_2();

        // On a 401 answer, fetch a fresh access token and retry the request with it
        client.a(new u()
        {
            @Override
            public c0 a(u.a_2 chain)
            {

                a0 original=chain.a();

                c0 response=chain.e(original);

                // The request is repeated at most once; whatever the repeated call returns,
                // including another 401, goes back unchanged.
                if (response.e()==401)
                {
                    r<DataResponse> refreshTokenResponse= refreshToken();
                    // A b() of 401 on the refresh result leads to logout; the first 401 response
                    // is still returned.
                    if (refreshTokenResponse.b()!=401)
                    {
                        if (refreshTokenResponse.d())
                        {
                            if (refreshTokenResponse.a()!=null)
                            {
                                // If the body is null, not succeeded, or carries no data, the
                                // first 401 response is returned without a retry.
                                if (refreshTokenResponse.a().getIsSucceeded())
                                {
                                    if (refreshTokenResponse.a().getData() != null)
                                    {
                                        // Data "abc" is saved under "AccessToken" and sent as
                                        // "bearer abc" in place of the earlier Authorization
                                        // header.
                                        AppState.cachedId="bearer "+refreshTokenResponse.a().getData();
                                        AppUtils.saveString("AccessToken", AppState.cachedId,context);
                                        a0.a_2 newRequest= original.h();
                                        newRequest.d("Authorization", AppState.cachedId);
                                        response=chain.e(newRequest.b());
                                    }

                                }

                            }

                        }
                        else
                        {
                            // Reached when d() is false; any exception from logout is dropped and
                            // the first 401 response still goes back.
                            try
                            {
                                AppUtils.logout((Activity) context);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            AppUtils.logout((Activity) context);
                        }
                        catch (Exception e)
                        {

                        }
                    }

                }

                return response;
            }
        });

        client.d(15, TimeUnit.SECONDS);
        client.e(15, TimeUnit.SECONDS);



        s.b_2 builder= new s.b_2();
        builder.b(baseUrl);
        builder.a(j.v.a.a_2.f());
        builder.f(client.b());

        service=builder.d().b(ApiService.class);

    }



    /**
     * Built without the client above, so a 401 on this call does not pass through the 401 handler
     * again.
     */
    private r<DataResponse> refreshToken()
    {
        s.b_2 builder= new s.b_2();
        builder.b(baseUrl);
        builder.a(j.v.a.a_2.f());

        ApiService apiService=builder.d().b(ApiService.class);
        return apiService.refreshAccessToken(AppState.cachedEmail).c();
    }


    public ApiService getService()
    {
        return service;
    }

}
