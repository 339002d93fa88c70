/*
 * Builds one shared Retrofit service whose OkHttp client, on a 401, fetches a new access token and
 * resends the request once with it. getInstance creates the client on the first call, setupClient
 * wires the interceptor, timeouts, Gson converter and main-thread callbacks, and getService hands
 * out the result. The interceptor reads AppState.sessionToken through refreshToken and writes the
 * new bearer value to AppState.cachedId and to the AccessToken preference.
 */
package com.torremex.www.kasih.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.utils.AppState;
import com.torremex.www.kasih.utils.AppUtils;

import okhttp3.Request;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ApiClient
{

    /**
     * Read once by setupClient and again by every refreshToken call, so a change after getInstance
     * has run affects only the refresh requests.
     */
    public static String baseUrl = "https://api.store.example/WebAPI/api/";

    private ApiService service;

    private static ApiClient instance;


    /**
     * Only the first call builds the client and keeps the application context of the one it gets for every later
     * request, and later context arguments are ignored.
     */
    public static ApiClient getInstance(Context context)
    {
        if (instance==null)
        {
            instance=new ApiClient(context.getApplicationContext());
        }
        return instance;
    }


    private ApiClient(final Context context)
    {
        setupClient(context);
    }


    private void setupClient(final Context context)
    {

        OkHttpClient.Builder client=new OkHttpClient.Builder();

        // On a 401 answer, fetch a fresh access token and retry the request with it
        client.addInterceptor(new Interceptor()
        {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException
            {

                Request original=chain.request();

                okhttp3.Response response=chain.proceed(original);

                if (response.code()==401)
                {
                    // Runs synchronously on this call's thread; an IOException here escapes
                    // intercept and fails the whole call instead of returning the 401.
                    Response<DataResponse> refreshTokenResponse= refreshToken();
                    // A code() of 401 on the refresh result leads to logout; the first 401 response
                    // is still returned.
                    if (refreshTokenResponse.code()!=401)
                    {
                        // A successful answer that fails any of the checks below returns the first
                        // 401 without logging out.
                        if (refreshTokenResponse.isSuccessful())
                        {
                            if (refreshTokenResponse.body()!=null)
                            {
                                if (refreshTokenResponse.body().getIsSucceeded())
                                {
                                    if (refreshTokenResponse.body().getData() != null)
                                    {
                                        // Data "abc" becomes "bearer abc", which overwrites the
                                        // shared static before the retry is built.
                                        AppState.cachedId="bearer "+refreshTokenResponse.body().getData();
                                        AppUtils.savePreference("AccessToken", AppState.cachedId,context);
                                        Request.Builder newRequest= original.newBuilder();
                                        newRequest.header("Authorization", AppState.cachedId);
                                        // Releases the 401 response, since only the retried one
                                        // goes back to the caller.
                                        response.close();
                                        // proceed reaches only the interceptors after this one, so
                                        // a 401 on the retry is returned as is and does not start
                                        // another refresh.
                                        response=chain.proceed(newRequest.build());
                                    }

                                }

                            }

                        }
                        else
                        {
                            // Reached when isSuccessful() is false; any exception from logout is dropped and
                            // the first 401 response still goes back.
                            try
                            {
                                AppUtils.logout(context);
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
                            AppUtils.logout(context);
                        }
                        catch (Exception e)
                        {

                        }
                    }

                }

                return response;
            }
        });

        // The refresh client in refreshToken does not get these limits.
        client.connectTimeout(15, TimeUnit.SECONDS);
        client.readTimeout(15, TimeUnit.SECONDS);



        Retrofit.Builder builder= new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        builder.client(client.build());
        // Callbacks of enqueued calls run on the main thread, as the callers update views
        builder.callbackExecutor(new Executor()
        {
            private final Handler mainHandler=new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command)
            {
                mainHandler.post(command);
            }
        });

        service=builder.build().create(ApiService.class);

    }



    /**
     * Builds a Retrofit with no shared client, so Retrofit makes a default one and the refresh
     * request skips the 401 interceptor instead of re-entering it.
     */
    private Response<DataResponse> refreshToken() throws IOException
    {
        Retrofit.Builder builder= new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());

        ApiService apiService=builder.build().create(ApiService.class);
        // Blocks until the answer arrives; HTTP error codes come back inside the Response, not as
        // exceptions.
        return apiService.refreshAccessToken(AppState.sessionToken).execute();
    }


    public ApiService getService()
    {
        return service;
    }

}
