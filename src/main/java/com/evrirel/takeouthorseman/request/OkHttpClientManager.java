/*
 * Every request goes through enqueue. It adds the stored token header, runs the call on OkHttp's
 * worker threads, then either converts the body to the callback's captured type or forwards the
 * failure. Results are always handed to the main thread through one shared Handler. Callers only
 * subclass ResultCallback with a concrete type argument; Param carries form fields.
 */
package com.evrirel.takeouthorseman.request;

import android.os.Handler;
import android.os.Looper;

import com.evrirel.takeouthorseman.app.RiderApplication;
import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Asynchronous requests to the backend. Each sends the stored token in the "token" header, reads
 * the answer as the callback's type argument (String = the raw body) and calls back on the main
 * thread.
 */
public class OkHttpClientManager {
    /**
     * One shared client for the whole app, so its connection pool and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();

    public static void getAsyn(String url, ResultCallback<?> callback) {
        enqueue(new Request.Builder().url(url), callback);
    }

    public static void postAsyn(String url, ResultCallback<?> callback, Param... params) {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (Param param : params) {
            // A null value is sent as an empty field rather than being dropped.
            form.add(param.key, param.value == null ? "" : param.value);
        }
        enqueue(new Request.Builder().url(url).post(form.build()), callback);
    }

    public static void postAsyn(String url, ResultCallback<?> callback, JSONObject json) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        enqueue(new Request.Builder().url(url).post(body), callback);
    }

    private static void enqueue(Request.Builder builder, final ResultCallback<?> callback) {
        // Before the Application is created no token is added. Before login the stored token is
        // "", so the header goes out empty.
        if (RiderApplication.getInstance() != null) {
            builder.header("token", SharedPreferencesDB.getInstance(RiderApplication.getInstance()).getToken());
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(() -> callback.onError(request, e));
            }

            @Override
            public void onResponse(Response response) {
                try {
                    String body = response.body().string();
                    // A String callback gets the raw body; any other type is parsed by Gson. A
                    // parse failure lands in the catch and is reported through onError.
                    Object result = callback.type == String.class ? body : gson.fromJson(body, callback.type);
                    handler.post(() -> callback.deliver(result));
                } catch (Exception e) {
                    handler.post(() -> callback.onError(response.request(), e));
                }
            }
        });
    }

    public abstract static class ResultCallback<T> {
        final Type type;

        public ResultCallback() {
            // Reads the type argument from the anonymous subclass. new
            // ResultCallback<BaseModel<String>>(){} captures BaseModel<String>; a subclass without
            // a type argument would fail this cast.
            type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        }

        @SuppressWarnings("unchecked")
        void deliver(Object result) {
            // The cast holds because the result was produced from this callback's own type.
            onResponse((T) result);
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }

    public static class Param {
        String key;
        String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
