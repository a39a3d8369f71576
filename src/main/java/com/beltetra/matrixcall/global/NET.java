/*
 * Builds a Retrofit client for the server and exposes one static method per endpoint. Each method
 * returns a Call that has not been sent; the caller must execute() it synchronously or enqueue()
 * it. initNetService sets the shared static state: host, port, the derived WebSocket URL and the
 * api proxy. The static initializer runs it once with the defaults, so api is never null when a
 * wrapper is called. Each wrapper reads api when it is invoked, so calls made after a later
 * initNetService go to the new server, while Calls already created keep the old one.
 */
package com.beltetra.matrixcall.global;

import android.os.Handler;
import android.os.Looper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The server's HTTP calls (form-encoded POSTs, the path being the method name) and its socket
 * address. initNetService points both at a server; callbacks run on the main looper.
 */
public class NET {
    /**
     * Host and port, overwritten by every initNetService; the defaults make the client start on
     * port 8090 of the loopback host.
     */
    public static String BASE_URL = "127.0.0.1";
    public static String BASE_PORT = "8090";
    public static String OPENVIDU_PORT = "4443";
    public static String OPENVIDU_SECRET = "MY_SECRET";
    /**
     * Set only by initNetService, from the same host and port as the HTTP base URL, with the
     * /websocket path added.
     */
    public static String WEBSOCKET_SERVER_URL;

    /**
     * Replaced wholesale on each initNetService; the wrappers below read it at call time, never
     * caching it.
     */
    private static Api api;

    static {
        initNetService(BASE_URL, BASE_PORT, 0);
    }

    interface Api {
        @POST("get_version")
        Call<ResponseBody> get_version();

        @FormUrlEncoded
        @POST("login")
        Call<ResponseBody> login(@Field("phone") String phone, @Field("authcode") String authcode);

        @FormUrlEncoded
        @POST("register")
        Call<ResponseBody> register(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("get_all_channel_members")
        Call<ResponseBody> get_all_channel_members(@Field("phone") String phone);

        @FormUrlEncoded
        @POST("get_channel_member")
        Call<ResponseBody> get_channel_member(@Field("phone") String phone, @Field("channel") String channel);

        /**
         * phone_numbers is JSON array text of {"phone_number": ...} objects, as
         * MainScreenHarness.channel builds it.
         */
        @FormUrlEncoded
        @POST("add_channel_member")
        Call<ResponseBody> add_channel_member(@Field("phone") String phone, @Field("channel") String channel,
                                              @Field("alias_name") String alias_name, @Field("phone_numbers") String phone_numbers);

        @FormUrlEncoded
        @POST("delete_channel_member")
        Call<ResponseBody> delete_channel_member(@Field("phone") String phone, @Field("channel") String channel, @Field("mobile") String mobile);

        @FormUrlEncoded
        @POST("get_contacts")
        Call<ResponseBody> get_contacts(@Field("phone") String phone, @Field("keyword") String keyword);

        /**
         * contacts is JSON array text whose objects carry realname, phone_number and extra, one
         * request for any number of contacts.
         */
        @FormUrlEncoded
        @POST("add_contact")
        Call<ResponseBody> add_contact(@Field("phone") String phone, @Field("contacts") String contacts);

        @FormUrlEncoded
        @POST("update_contact")
        Call<ResponseBody> update_contact(@Field("phone") String phone, @Field("id") String id, @Field("realname") String realname,
                                          @Field("phone_number") String phone_number, @Field("extra") String extra);

        @FormUrlEncoded
        @POST("delete_contact")
        Call<ResponseBody> delete_contact(@Field("phone") String phone, @Field("phone_numbers") String phone_numbers);
    }

    /**
     * which is the server's index, kept in GLOBAL.WHICH_SERVER.
     */
    public static void initNetService(String ip, String port, int which) {
        BASE_URL = ip;
        BASE_PORT = port;
        GLOBAL.WHICH_SERVER = which;
        WEBSOCKET_SERVER_URL = "ws://" + ip + ":" + port + "/websocket";
        // baseUrl must end with "/" or Retrofit throws. The callback executor posts every
        // enqueue() callback to the main looper so it may touch views, while execute() still runs
        // on the calling thread.
        api = new Retrofit.Builder()
                .baseUrl("http://" + ip + ":" + port + "/")
                .callbackExecutor(runnable -> new Handler(Looper.getMainLooper()).post(runnable))
                .build()
                .create(Api.class);
    }

    /**
     * Like every wrapper below, this only forwards to the current api proxy; nothing goes over the
     * network until the returned Call runs.
     */
    public static Call<ResponseBody> get_version() {
        return api.get_version();
    }

    public static Call<ResponseBody> login(String phone, String authcode) {
        return api.login(phone, authcode);
    }

    public static Call<ResponseBody> register(String phone) {
        return api.register(phone);
    }

    public static Call<ResponseBody> get_all_channel_members(String phone) {
        return api.get_all_channel_members(phone);
    }

    public static Call<ResponseBody> get_channel_member(String phone, String channel) {
        return api.get_channel_member(phone, channel);
    }

    public static Call<ResponseBody> add_channel_member(String phone, String channel, String alias_name, String phone_numbers) {
        return api.add_channel_member(phone, channel, alias_name, phone_numbers);
    }

    public static Call<ResponseBody> delete_channel_member(String phone, String channel, String mobile) {
        return api.delete_channel_member(phone, channel, mobile);
    }

    public static Call<ResponseBody> get_contacts(String phone, String keyword) {
        return api.get_contacts(phone, keyword);
    }

    public static Call<ResponseBody> add_contact(String phone, String contacts) {
        return api.add_contact(phone, contacts);
    }

    public static Call<ResponseBody> update_contact(String phone, String id, String realname, String phone_number, String extra) {
        return api.update_contact(phone, id, realname, phone_number, extra);
    }

    public static Call<ResponseBody> delete_contact(String phone, String phone_numbers) {
        return api.delete_contact(phone, phone_numbers);
    }
}
