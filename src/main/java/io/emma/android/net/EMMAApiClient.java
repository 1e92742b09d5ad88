/*
 * Builds one Retrofit service over OkHttp and sends operations through it asynchronously. The
 * constructor sets timeouts, body logging and an interceptor that adds the API credentials to each
 * request, plus a Gson converter for replies. sendOperation enqueues the call and reports the
 * outcome to the given callback, treating a server status of 500 or more in the body as a failure.
 */
package io.emma.android.net;

import android.content.Context;

import com.google.gson.GsonBuilder;

import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;
import io.emma.android.utils.EMMALog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EMMAApiClient {

    private final EMMAApiService service;

    public EMMAApiClient(Context context, String baseUrl, String apiUser, String apiKey) {
        // Logs at BODY level, but lines are passed to EMMALog only when its level is 2 and are
        // dropped otherwise.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (message != null) {
                    if (EMMALog.getLevel() == 2) EMMALog.d(message);
                }
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();

                        // header replaces any existing value of the same name, and the method and
                        // body are copied unchanged. As a network interceptor it runs after the
                        // logging interceptor, so the logged request lacks these headers.
                        Request request = original.newBuilder()
                                .header("apiUser", apiUser)
                                .header("apiKey", apiKey)
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                });

        // InAppResponseAdapter handles EMMAInAppResponse. The date pattern uses HH, the 24-hour
        // clock, as the outgoing timestamps do.
        service = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapter(EMMAInAppResponse.class, new InAppResponseAdapter())
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()))
                .baseUrl(baseUrl)
                .client(httpClient.build())
                .build()
                .create(EMMAApiService.class);
    }

    /**
     * synchronized covers only building and enqueueing the call; the callbacks run later, outside
     * the lock.
     */
    synchronized public void sendOperation(final EMMAOperation operation, final EMMAOperationStatusInterface callback) {
        service.sendOperation(operation).enqueue(new Callback<EMMAOperationsResponse>() {
            @Override
            public void onFailure(Call<EMMAOperationsResponse> call, Throwable t) {
                EMMALog.d("Error processing operation call");
                callback.onObjectsFailed(operation, t);
            }

            @Override
            public void onResponse(Call<EMMAOperationsResponse> call, retrofit2.Response<EMMAOperationsResponse> response) {
                // A body with status 500 or more fails with a null throwable. Every other case
                // goes to onObjectsSent, including a null body, which Retrofit gives for non-2xx
                // HTTP replies. For example, a body status of 200 is sent and 503 fails.
                if (null != response.body() && response.body().status >= 500) {
                    callback.onObjectsFailed(operation, null);
                } else {
                    callback.onObjectsSent(operation, response.body());
                }
            }
        });
    }
}
