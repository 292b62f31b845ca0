/*
 * Wraps one shared OkHttp client behind a lazily created singleton and turns each app action into
 * an HTTP request against the endpoints in ServerConst. Nearly every method builds a url-encoded
 * form or a query string, attaches the session token as a "token" header (passed in or read from
 * UserAccount), and enqueues the call, so the caller's Callback receives the result on an OkHttp
 * background thread. Only getResponseFromUrl runs synchronously. The two GIF lookups build their
 * own default client instead of the shared one, so its two-second timeouts do not apply to them.
 */
package com.galbeto.kafe.Server;

import android.content.Context;
import android.location.Location;

import com.galbeto.kafe.Helpers.UserAccount;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiService {
    /**
     * Created on the first getInstance call and reused afterwards, so all requests through it
     * share one client and its connection pool.
     */
    private static ApiService ourInstance;
    /**
     * Built once in the constructor, so its timeouts apply to every request made through it; the
     * GIF methods bypass it.
     */
    private OkHttpClient okHttpClient;
    private Context context;

    /**
     * Constructs the instance and its client on first use; every later call returns that same
     * object, so state set through setContext stays in place across callers.
     */
    public static ApiService getInstance(){
        if(ourInstance == null) ourInstance = new ApiService();
        return ourInstance;
    }

    private ApiService() {
        initService();
    }

    private void initService(){
        okHttpClient = createHttpclient();
    }

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Both timeouts are 2000 ms: a connection taking longer to open, or a gap of more than two
     * seconds between bytes of a response, fails the call and reaches the callback's onFailure
     * instead of onResponse.
     */
    private OkHttpClient createHttpclient(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(2000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(2000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * Sends DELETE with no body to the same user resource that updateProfile POSTs to and
     * getMyProfile GETs, so the HTTP method alone selects the action.
     */
    public void deleteProfile(String token, Callback callback){
        Request request = new Request.Builder().url(ServerConst.UPDATE_PROFILE).addHeader("token", token).delete().build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Blocks until the response arrives, so on Android it must not run on the main thread. The
     * whole body is read as text and returned whatever the HTTP status, so an error page comes
     * back as an ordinary string; network errors and timeouts surface as IOException.
     */
    public String getResponseFromUrl(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = okHttpClient.newCall(request).execute();
        return response.body().string();
    }

    /**
     * The query is inserted into the URL as given, so a value containing & or = would be read as
     * extra parameters; GET_GIFS already ends with ?, which is why q= follows it directly.
     */
    public void getGifs(Callback callback, String query){
        // A fresh client with the library's default timeouts serves this lookup, not the shared
        // two-second one.
        OkHttpClient client = new OkHttpClient();
        String url = ServerConst.GET_GIFS+"q="+query+"&api_key=YOUR_GIPHY_API_KEY";
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Same as getGifs without a search term; GET_GIFS_TRENDING ends with ?, so the key parameter
     * follows it directly.
     */
    public void getTrendingGifs(Callback callback){
        OkHttpClient client = new OkHttpClient();
        String url = ServerConst.GET_GIFS_TRENDING+"api_key=YOUR_GIPHY_API_KEY";
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    public void swapImages(String url1, String url2, String token, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("url1", url1)
                .add("url2", url2)
                .build();

        Request request = new Request.Builder().url(ServerConst.SWAP_PHOTOS_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void sendContactUs(String token, String subject, String message, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("subject", subject)
                .add("message", message)
                .build();

        Request request = new Request.Builder().url(ServerConst.CONTACT_US).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void updateLocation(Location location, String token, Callback callback){
        // A null token ends the call silently: no request is made and the callback is never
        // invoked, so a caller waiting on the callback gets no signal.
        if(token == null) return;
        RequestBody requestBody = new FormBody.Builder()
                .add("lat", String.valueOf(location.getLatitude()))
                .add("lng", String.valueOf(location.getLongitude()))
                .build();

        Request request = new Request.Builder().url(ServerConst.UPDATE_LOCATION).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts exactly two caller-chosen fields; if key1 equals key2 both pairs are still sent,
     * because the form keeps duplicate names.
     */
    public void updateAccountSettings(String key1, String value1, String key2, String value2, String token, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add(key1, value1)
                .add(key2, value2)
                .build();

        Request request = new Request.Builder().url(ServerConst.UPDATE_SETTINGS).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Each map entry becomes one form field, in the map's iteration order; an empty map still
     * sends a POST with an empty form.
     */
    public void updateMessageSettings(Map<String, String> map, String token, Callback callback){
        FormBody.Builder formBody = new FormBody.Builder();
        // Looking each value up by key yields the same pairs as the entrySet loops in
        // updateProfile and unblockUsers.
        for (String key : map.keySet()){
            formBody.add(key, map.get(key));
        }
        Request request = new Request.Builder().url(ServerConst.UPDATE_MESSAGE_PREFERENCE).addHeader("token", token).post(formBody.build()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void blockUser(String id, String token, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .build();

        Request request = new Request.Builder().url(ServerConst.BLOCK_USER).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * FormBody url-encodes both fields, so the free-text message may contain spaces, & or =
     * without breaking the form.
     */
    public void reportUser(String id, String message, String token, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .add("message", message)
                .build();

        Request request = new Request.Builder().url(ServerConst.REPORT_USER).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The profile fields sent are whatever keys the map holds, flattened into the form as in
     * updateMessageSettings and posted to the user resource.
     */
    public void updateProfile(Map<String, String> map, String token, Callback callback){
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()){
            formBody.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(ServerConst.UPDATE_PROFILE).addHeader("token", token).post(formBody.build()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Same flattening as updateProfile; the map's keys and values decide which users the form
     * names.
     */
    public void unblockUsers(Map<String, String> map, String token, Callback callback){
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, String> entry : map.entrySet()){
            formBody.add(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder().url(ServerConst.UNBLOCK_USERS_URL).addHeader("token", token).post(formBody.build()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The liked user's id is the only field; the header token identifies the sender.
     */
    public void sendLike(String token, String id, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .build();

        Request request = new Request.Builder().url(ServerConst.SEND_LIKE_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The push token is posted under deviceToken, the same field name logout sends.
     */
    public void sendToken(String token, String pushToken, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("deviceToken", pushToken)
                .build();

        Request request = new Request.Builder().url(ServerConst.SEND_TOKEN_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void sendPush(String token, String id, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .build();

        Request request = new Request.Builder().url(ServerConst.SEND_PUSH_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }


    /**
     * The external access token travels as access_token, the same field postFBLogin and verifyFB
     * use, while the session token stays in the header.
     */
    public void sendInstagramToken(String token, String instaToken, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("access_token", instaToken)
                .build();

        Request request = new Request.Builder().url(ServerConst.SEND_INSTAGRAM_TOKEN_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * idToken is posted as payToken and subID as subscriptionId; expiredTime is sent exactly as
     * the caller formatted it, with no conversion here.
     */
    public void sendPayToken(String token, String idToken, String subID, String expiredTime, Callback callback){

        RequestBody requestBody = new FormBody.Builder()
                .add("payToken", idToken)
                .add("subscriptionId", subID)
                .add("expiriesAt", expiredTime)
                .build();

        Request request = new Request.Builder().url(ServerConst.SEND_PAY_TOKEN_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }



    /**
     * Parameters are mapped by name, email field then password field, regardless of their order in
     * the signature.
     */
    public void updateCredentials(String token, String password, String email, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .build();

        Request request = new Request.Builder().url(ServerConst.UPDATE_CREDENTIALS).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }



    public void saveEvent(String token, String id, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .build();

        Request request = new Request.Builder().url(ServerConst.EVENTS_LIKE).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }


    /**
     * Like signIn, signUp and verifyEmail, this posts without a token header, so it can be called
     * before any session exists.
     */
    public void forgotPassword(String email, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .build();

        Request request = new Request.Builder().url(ServerConst.FORGOT_PASS).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The email argument is posted under the username field, whereas signUp posts it as email.
     */
    public void signIn(String email, String password, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("username", email)
                .add("password", password)
                .build();

        Request request = new Request.Builder().url(ServerConst.SIGN_IN).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void signUp(String email, String password, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .build();

        Request request = new Request.Builder().url(ServerConst.SIGN_UP).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void verifyEmail(String email, String code, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .add("activationCode", code)
                .build();

        Request request = new Request.Builder().url(ServerConst.VERIFY_EMAIL).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Sends one multipart part named photo carrying the file's bytes and its own file name, typed
     * image/jpg; the file is read when the queued request is written, so it must still exist when
     * the call runs.
     */
    public void uploadImage(String id, File file, String token, Callback callback){
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("photo", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file))
                .build();

        Request request = new Request.Builder().url(ServerConst.UPLOAD_IMAGE).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Uses DELETE with a form body naming the photo URL, unlike deleteProfile, which sends no
     * body.
     */
    public void deleteImage(String url, String token, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("url", url)
                .build();

        Request request = new Request.Builder().url(ServerConst.DELETE_IMAGE).addHeader("token", token).delete(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * This method and the getters below it read the token from UserAccount at call time, so they
     * use whatever session is stored at the moment of the call.
     */
    public void getMyLikes(Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_MY_LIKES).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getBlockedUsers(String token, Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_BLOCKED_USERS).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getMutualLikes(Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_MUTUAL_LIKES).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getRequestLikes(Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_REQUEST_LIKES).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getVisitors(Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_VISITORS).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getVisited(Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_VISITED).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * A plain GET on the user resource returns the caller's own profile; see deleteProfile for the
     * other methods on this path.
     */
    public void getMyProfile(String token, Callback callback){
        Request request = new Request.Builder().url(ServerConst.UPDATE_PROFILE).addHeader("token", token).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void markProfileView(String id, Callback callback){
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .build();

        Request request = new Request.Builder().url(ServerConst.MARK_PROFILE_VIEW_URL).addHeader("token", UserAccount.getInstance().getAccessToken()).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * The stored search query is appended right after ?, so whatever getSearchQuery returns forms
     * the whole query string of this request.
     */
    public void getRandomUser(Callback callback) throws IOException {
        String url = ServerConst.RANDOM_USERS_URL + "?"+UserAccount.getInstance().getSearchQuery();
        Request request = new Request.Builder().url(url).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Builds users/search?page=N and appends the stored search query directly after the page
     * number; for page 2 the URL begins users/search?page=2.
     */
    public void getAllUsers(Callback callback, int page) throws IOException {
        String url = ServerConst.ALL_USERS_URL + "?page="+page+UserAccount.getInstance().getSearchQuery();
        Request request = new Request.Builder().url(url).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Same search endpoint as getAllUsers with online=true inserted between the page and the
     * stored filters; getNewUsers inserts new=true the same way.
     */
    public void getOnlineUsers(Callback callback, int page) throws IOException {
        String url = ServerConst.ALL_USERS_URL + "?page="+page+"&online=true"+UserAccount.getInstance().getSearchQuery();
        Request request = new Request.Builder().url(url).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getNewUsers(Callback callback, int page) throws IOException {
        String url = ServerConst.ALL_USERS_URL + "?page="+page+"&new=true"+UserAccount.getInstance().getSearchQuery();
        Request request = new Request.Builder().url(url).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * maxDistance takes the stored filter's distance, so a distance of 50 yields
     * ?page=N&maxDistance=50 followed by the search query.
     */
    public void getNearbyUsers(Callback callback, int page) throws IOException {
        String url = ServerConst.ALL_USERS_URL + "?page="+page+"&maxDistance="+UserAccount.getInstance().getFilterQuery().getDistance()+UserAccount.getInstance().getSearchQuery();
        Request request = new Request.Builder().url(url).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * No token header is sent, so the app configuration can load before sign-in; the locale goes
     * into lang unchanged.
     */
    public void getBaseData(String locale, Callback callback){
        String url = ServerConst.GET_BASE_DATA + "?lang="+locale;
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getEvents(String token, String query, Callback callback){
        // The page is fixed at 0, so only the first page of results is requested; the query is
        // appended as given and needs its own leading & to form separate parameters.
        String url = ServerConst.EVENTS_URL+"?page=0"+query;
        Request request = new Request.Builder().url(url).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void getUserById(String id, String token, Callback callback){
        // As in updateLocation, a null token drops the request without ever invoking the callback.
        if(token == null) return;

        String url = ServerConst.GET_PROFILE_BY_ID + "?id="+id;
        Request request = new Request.Builder().url(url).addHeader("token", token).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void isUserOnline(String id, String token, Callback callback) throws IOException {
        RequestBody requestBody = new FormBody.Builder()
                .add("id", id)
                .build();

        // The id travels in the query string of a GET request.
        String url = ServerConst.IS_ONLINE + "?id="+id;
        Request request = new Request.Builder().url(url).addHeader("token", token).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Reads the user data endpoint with the token stored in UserAccount.
     */
    public void getServerTime(Callback callback){
        Request request = new Request.Builder().url(ServerConst.GET_SERVER_TIME).addHeader("token", UserAccount.getInstance().getAccessToken()).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts the push token under deviceToken, the field sendToken uses, authenticated by the
     * session token passed in.
     */
    public void logout(String pushToken, String token, Callback callback) throws IOException {
        RequestBody requestBody = new FormBody.Builder()
                .add("deviceToken", pushToken)
                .build();

        Request request = new Request.Builder().url(ServerConst.LOGOUT).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Posts a Facebook access token without any session header, so it can run before sign-in;
     * verifyFB sends the same field but with a session token.
     */
    public void postFBLogin(String accessToken, Callback callback) throws IOException {
        RequestBody requestBody = new FormBody.Builder()
                .add("access_token", accessToken)
                .build();

        Request request = new Request.Builder().url(ServerConst.FACEBOOK_AUTH_URL).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    public void verifyFB(String fbtoken, String token, Callback callback) throws IOException {
        RequestBody requestBody = new FormBody.Builder()
                .add("access_token", fbtoken)
                .build();

        Request request = new Request.Builder().url(ServerConst.FACEBOOK_VERIFY_URL).addHeader("token", token).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(callback);
    }
}
