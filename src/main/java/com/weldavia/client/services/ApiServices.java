/*
 * Declares the Retrofit endpoints the client calls, and hands out one lazily built proxy per
 * interface. Authentication calls target FeatureFlags.ServerUrls.authApiUrl, while data and media
 * calls target ApiConfig.baseUrl. Each getter builds its proxy through RetrofitFactory on first
 * use and caches it in a static field. reset clears those three fields and the shared ApiServices
 * state, so the next getter call builds fresh proxies. init stores the client returned by
 * RetrofitFactory.withAccessToken in the shared ApiServices class.
 */
package com.weldavia.client.services;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import androidx.annotation.Keep;

import app.audio.FeatureFlags;

import com.weldavia.client.model.Announce;
import com.weldavia.client.model.Category;
import com.weldavia.client.model.Configuration;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Cut;
import com.weldavia.client.model.Engage;
import com.weldavia.client.model.Motive;
import com.weldavia.client.model.Personalization;
import com.weldavia.client.model.Plan;
import com.weldavia.client.model.Schedule;
import com.weldavia.client.model.ServerAsset;
import com.weldavia.client.model.Video;
import com.weldavia.client.response.BootResponse;
import com.weldavia.client.response.ItemResponse;
import com.weldavia.client.response.ListResponse;
import com.weldavia.shared.client.response.AuthResponse;
import com.weldavia.shared.client.response.BaseResponse;

import config.ApiConfig;

import java.util.List;
import java.util.Map;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import okhttp3.OkHttpClient;
import network.RetrofitFactory;

/**
 * Has no instance members. Callers use only the static methods and the nested interfaces.
 */
public abstract class ApiServices {

    /**
     * Calls made to obtain or renew credentials, built with RetrofitFactory.forAuth. Most of them
     * send the app id as aid and the device id as did.
     */
    @Keep
    public interface AuthService {
        @POST
        @FormUrlEncoded
        Call<BaseResponse> registerDevice(
            @Url String url,
            @FieldMap Map<String, String> app);

        @POST
        @FormUrlEncoded
        Call<ItemResponse<Configuration>> configure(
            @Url String url,
            @Field("nid") Long nid,
            @Field("did") String device,
            @Field("aid") long app);
        
        @POST("/auth/user/register")
        @FormUrlEncoded
        Call<AuthResponse> register(
                @Field("token") String token,
                @Field("password") String password,
                @Field("firstName") String firstName,
                @Field("lastName") String lastName,
                @Field("aid") long app,
                @Field("did") String device,
                @Field("nid") long network
        );

        @POST("/auth/user/initiate")
        @FormUrlEncoded
        Call<BaseResponse> sso(
                @Field("provider") String provider,
                @Field("aid") long app,
                @Field("did") String device,
                @Field("path") String path
        );

        /**
         * Unlike sso, this call sends the provider's token, secret, expiry and identifier. It
         * returns an AuthResponse.
         */
        @POST("/auth/user/associate")
        @FormUrlEncoded
        Call<AuthResponse> connect(
                @Field("provider") String provider,
                @Field("token") String token,
                @Field("secret") String secret,
                @Field("expire") long expire,
                @Field("identifier") String identifier,
                @Field("type") long type,
                @Field("aid") long app,
                @Field("did") String device,
                @Field("nid") long network
        );
        @POST("/auth/user/activate")
        @FormUrlEncoded
        Call<AuthResponse> activate(
                @Field("email") String email,
                @Field("aid") long app,
                @Field("did") String device
        );

        @POST("/auth/user/signup")
        @FormUrlEncoded
        Call<AuthResponse> signup(
                @Field("email") String email,
                @Field("password") String password,
                @Field("firstName") String firstName,
                @Field("lastName") String lastName,
                @Field("aid") long app,
                @Field("did") String device,
                @Field("nid") long network
        );

        @POST("/auth/user/login")
        @FormUrlEncoded
        Call<AuthResponse> login(
                @Field("email") String email,
                @Field("password") String password,
                @Field("aid") long app,
                @Field("did") String device
        );

        @POST("/auth/user/authorize")
        @FormUrlEncoded
        Call<AuthResponse> authorize(
                @Field("email") String email,
                @Field("code") String code,
                @Field("aid") long app,
                @Field("did") String device
        );

        @POST("/auth/user/exchange")
        @FormUrlEncoded
        Call<AuthResponse> exchange(
                @Field("code") String code,
                @Field("aid") long app,
                @Field("did") String device
        );

        @POST("/auth/password/reset")
        @FormUrlEncoded
        Call<BaseResponse> passwordReset(
                @Field("email") String email,
                @Field("aid") long app,
                @Field("did") String device
        );

        @POST("/auth/password/update")
        @FormUrlEncoded
        Call<BaseResponse> passwordUpdate(
                @Field("email") String email,
                @Field("password") String password,
                @Field("token") String token,
                @Field("aid") long app,
                @Field("did") String device
        );


        @POST("/auth/device/personalize")
        @FormUrlEncoded
        Call<ItemResponse<Personalization>> personalize(
                @Field("code") String code,
                @Field("did") String device,
                @Field("aid") long app
        );

        /**
         * The only auth call without aid or did. Its field names follow the OAuth 2.0 refresh
         * request form, and the caller passes in the grant type.
         */
        @POST("/auth/refresh")
        @FormUrlEncoded
        Call<AuthResponse> refreshToken(
                @Field("refresh_token") String token,
                @Field("grant_type") String type
        );
    }

    @Keep
    public  interface MediaService {
        @GET
        @Streaming
        Call<ResponseBody> downloadMedia(@Url String path);
    }

    /**
     * Data calls against ApiConfig.baseUrl. Read endpoints sit under /read and write endpoints
     * under /write. Video and user ids are Strings, while feelm and engage ids are longs.
     */
    @Keep
    public  interface ApiService {

        @GET("/read/user/engagements")
        Call<ListResponse<Engage>> syncEngagements();

        @GET("/read/user/assets")
        Call<ListResponse<ServerAsset>> listServerAssets();

        @GET("/read/user/motives")
        Call<ListResponse<Motive>> listMotives();

        @GET("/read/user/categories")
        Call<ListResponse<Category>> listCategories();

        /**
         * Here the feelm id is sent as a String, whereas loadFeelm and the write calls send it as
         * a long.
         */
        @GET("/read/feelm/clips")
        Call<ListResponse<Cut>> listContributions(
            @Query("feelm") String feelm
        );

        /**
         * Retrofit omits a null marker from the query string, so a null marker sends no marker
         * parameter.
         */
        @GET("/read/video/wall")
        Call<ListResponse<Video>> listVideoWall(
                @Query("marker") String marker
        );
        @GET("/read/user/notifications")
        Call<ListResponse<Announce>> listNotices(
                @Query("marker") String marker
        );

        @GET("/read/feelm/load")
        Call<ItemResponse<Schedule>> loadFeelm(
                @Query("feelm") long feelm
        );

        @GET("/read/people/profile")
        Call<ItemResponse<Contact>> loadProfile(
            @Query("user") String user
        );

        @GET("/read/people/find")
        Call<ListResponse<Contact>> findUsers(
            @Query("mode") int mode,
            @Query("keyword") String keyword,
            @Query("marker") String marker
        );

        /**
         * count goes out as the clips query. privacy uses the same int values updatePrivacy sends.
         */
        @GET("/read/video/user")
        Call<ListResponse<Video>> listVideoUser(
                @Query("user") String user,
                @Query("clips") int count,
                @Query("privacy") int privacy, @Query("marker") String marker
        );

        @FormUrlEncoded
        @POST("/write/user/interests")
        Call<BaseResponse> setInterests(
                @Field("categories") List<Integer> interests
        );

        @POST("/write/feelm/revoke")
        @FormUrlEncoded
        Call<BaseResponse> revokeFeelm(
                @Field("feelm") long feelm
        );

        @POST("/write/feelm/archive")
        @FormUrlEncoded
        Call<BaseResponse> archiveFeelm(
                @Field("feelm") long feelm
        );

        @POST("/write/engage/archive")
        @FormUrlEncoded
        Call<BaseResponse> archiveEngage(
                @Field("engage") long engage
        );

        @POST("/write/video/ban")
        @FormUrlEncoded
        Call<BaseResponse> reportBan(
            @Field("video") String video,
            @Field("ban") int ban
        );

        @POST("/write/video/privacy")
        @FormUrlEncoded
        Call<BaseResponse> updatePrivacy(
            @Field("video") String video,
            @Field("privacy") int privacy
        );

        @POST("/write/video/revoke")
        @FormUrlEncoded
        Call<BaseResponse> deleteVideo(
            @Field("video") String video
        );

        /**
         * A POST with no form body. The video id travels as a query parameter, unlike deleteVideo,
         * which sends it as a form field.
         */
        @POST("/write/video/play")
        Call<BaseResponse> reportPlay(
            @Query("video") String video
        );

        /**
         * accepted is sent as an int rather than a boolean, as replyEngage also does.
         */
        @POST("/write/feelm/accept")
        @FormUrlEncoded
        Call<BaseResponse> acceptInvite(
            @Field("feelm") long feelm,
            @Field("invite") long invite,
            @Field("accepted") int accepted
        );

        @POST("/write/engage/reply")
        @FormUrlEncoded
        Call<BaseResponse> replyEngage(
            @Field("engage") long engage,
            @Field("accepted") int accepted
        );

        @POST("/write/engage/join")
        @FormUrlEncoded
        Call<BaseResponse> joinEngage(
            @Field("code") String code
        );

        /**
         * time is a boxed Long. A null value leaves the time parameter off the request.
         */
        @GET("/read/feelm/list")
        Call<ListResponse<Schedule>> syncFeelms(
                @Query("time") Long time
        );

        @GET("/read/user/list")
        Call<ListResponse<Contact>> syncUsers(
            @Query("time") Long time
        );

        @GET("/read/user/plan")
        Call<ItemResponse<Plan>> loadPlan(
                @Query("action") int action
        );

        /**
         * Takes one int query per BootResponse section: plan, users, feelms, engages and motives.
         */
        @GET("/read/user/boot")
        Call<BootResponse> bootUser(
            @Query("plan") int plan,
            @Query("users") int users,
            @Query("feelms") int feelms,
            @Query("engages") int engages,
            @Query("motives") int motives
        );

        @GET("/read/feelm/invites")
        Call<ListResponse<Schedule>> listInvites(
            @Query("marker") String marker
        );

        /**
         * Retrofit skips null parts. Birthday, gender and categories are not RequestBody values,
         * so the converter turns them into bodies, and categories becomes one part per element.
         * The unnamed media part must be a MultipartBody.Part that already carries its own name.
         */
        @Multipart
        @POST("/write/user/save")
        Call<BaseResponse> updateProfile(
                @Part("firstName") RequestBody firstName,
                @Part("lastName") RequestBody lastName,
                @Part("description") RequestBody description,
                @Part("birthday") Long birthday,
                @Part("gender") Integer gender,
                @Part("categories") List<Integer> categories,
                @Part MultipartBody.Part media
            );

        @POST("/write/user/logout")
        Call<BaseResponse> logout();

        @POST("/write/push/register")
        @FormUrlEncoded
        Call<BaseResponse> pushRegister(@Field("token") String token);

        /**
         * team is a boxed Long and is omitted when null. participants becomes one repeated field
         * per element.
         */
        @FormUrlEncoded
        @POST("/write/feelm/create")
        Call<BaseResponse> createFeelm(
                @Field("title") String title,
                @Field("description") String description,
                @Field("category") int category,
                @Field("team") Long team,
                @Field("open") long openTime,
                @Field("close") long closeTime,
                @Field("contributed") int contribution,
                @Field("participants") List<String> participants

        );

        @FormUrlEncoded
        @POST("/write/user/revoke")
        Call<BaseResponse> deleteAccount(
                @Field("password") String password
        );

        /**
         * Sends no team or contributed field, unlike createFeelm.
         */
        @FormUrlEncoded
        @POST("/write/feelm/update")
        Call<BaseResponse> updateFeelm(
                @Field("feelm") long feelm,
                @Field("title") String title,
                @Field("description") String description,
                @Field("category") int category,
                @Field("open") long openTime,
                @Field("close") long closeTime,
                @Field("participants") List<String> participants
        );

        @FormUrlEncoded
        @POST("/write/circle/acceptFriendship")
        Call<BaseResponse> acceptFriendship(
                @Field("user") String user
        );

        @FormUrlEncoded
        @POST("/write/circle/askFriendship")
        Call<BaseResponse> askFriendship(
                @Field("user") String user
        );

        @FormUrlEncoded
        @POST("/write/circle/endFriendship")
        Call<BaseResponse> endFriendship(
                @Field("user") String user
        );

        @FormUrlEncoded
        @POST("/write/circle/refuseFriendship")
        Call<BaseResponse> refuseFriendship(
                @Field("user") String user
        );

        @FormUrlEncoded
        @POST("/write/circle/startFollowing")
        Call<BaseResponse> startFollowing(
                @Field("user") String user
        );

        @FormUrlEncoded
        @POST("/write/circle/endFollowing")
        Call<BaseResponse> endFollowing(
                @Field("user") String user
        );

        @FormUrlEncoded
        @POST("/write/user/location")
        Call<BaseResponse> sendLocation(
                @Field("longitude") double longitude,
                @Field("latitude") double latitude,
                @Field("accuracy") int accuracy,
                @Field("time") long time
        );

        @FormUrlEncoded
        @POST("/write/user/notification")
        Call<BaseResponse> acknowledgeNotifcation(@Field("notice") String uid);

     }



    /**
     * Clears the cached proxies so later getter calls rebuild them from the current URLs, then
     * resets the shared class. It runs without the class lock that the getters take.
     */
    public static void reset() {
        apiService = null;
        authService = null;
        mediaService = null;

        com.weldavia.shared.client.services.ApiServices.reset();
    }

    /**
     * The wrapped client goes only to the shared ApiServices class. The three proxies cached here
     * are left as they are.
     */
    public static void init(OkHttpClient httpClient) {
        com.weldavia.shared.client.services.ApiServices.setHttpClient(RetrofitFactory.withAccessToken(httpClient));
    }


    /**
     * Each field stays null until its getter first runs, and becomes null again after reset.
     */
    private static AuthService authService;
    private static ApiService apiService;
    private static MediaService mediaService;

    /**
     * Synchronized on the class, so two threads cannot both see null and build separate proxies.
     * Logging is fixed at BASIC.
     */
    public static synchronized ApiService getApiService() {
        if(apiService == null) {
            apiService = RetrofitFactory.forApi(ApiConfig.baseUrl, HttpLoggingInterceptor.Level.BASIC).create(ApiService.class);
        }
        return apiService;
    }

    public static synchronized AuthService getAuthService() {
        if(authService == null) {
            authService = RetrofitFactory.forAuth(FeatureFlags.ServerUrls.authApiUrl, HttpLoggingInterceptor.Level.BASIC).create(AuthService.class);
        }
        return authService;
    }

    public static synchronized MediaService getMediaService() {
        if(mediaService == null) {
            // Uses the same base URL as the API proxy but is built by forMedia. The @Url argument
            // of downloadMedia picks the actual address.
            mediaService = RetrofitFactory.forMedia(ApiConfig.baseUrl, HttpLoggingInterceptor.Level.BASIC).create(MediaService.class);
        }
        return mediaService;
    }



}
