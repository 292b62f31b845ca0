/*
 * Holds every endpoint address the app's HTTP calls use, each built by appending a path to one of
 * two bases. Both bases are read from system properties once, when the class is first loaded,
 * falling back to built-in values when a property is absent, and every derived constant is fixed
 * at that moment too, so setting a property later changes nothing.
 */
package com.galbeto.kafe.Server;

public class ServerConst {
    /**
     * The system properties "kafe.api" and "kafe.gifs" point the app at another server, such as the
     * stand-in one in tests.
     */
    public static final String BASE_URL = System.getProperty("kafe.api", "https://api.service.example/api/v1/");
    /**
     * Private, so it serves only the two GIF endpoints below; like BASE_URL it must end with a
     * slash for the appended paths to form separate segments.
     */
    private static final String GIFS_URL = System.getProperty("kafe.gifs", "http://api.giphy.com/v1/gifs/");

    /**
     * Paths are appended with no separator, so BASE_URL's trailing slash is required: a base
     * ending in v1 without it, plus user/photo/binary, would fuse into v1user/photo/binary.
     */
    public static final String UPLOAD_IMAGE = BASE_URL+"user/photo/binary";
    public static final String DELETE_IMAGE = BASE_URL+"user/photo";

    public static final String VERIFY_EMAIL = BASE_URL+"user/confirmEmail";
    public static final String SIGN_UP = BASE_URL+"user/signup";
    public static final String SIGN_IN = BASE_URL+"user/signin";
    public static final String FORGOT_PASS = BASE_URL+"user/forgot";
    public static final String UPDATE_CREDENTIALS = BASE_URL+"user/credentials";
    public static final String SEND_PAY_TOKEN_URL = BASE_URL+"user/pay/android";
    public static final String SEND_INSTAGRAM_TOKEN_URL = BASE_URL+"social/instagram/confirm";
    public static final String SEND_PUSH_URL = BASE_URL+"users/inform";
    public static final String SEND_TOKEN_URL = BASE_URL+"user/deviceToken/android";
    public static final String SEND_LIKE_URL = BASE_URL+"users/like";
    public static final String UNBLOCK_USERS_URL = BASE_URL+"users/unblock";
    /**
     * The bare user resource; ApiService reaches it with GET to read, POST to update and DELETE to
     * remove the profile.
     */
    public static final String UPDATE_PROFILE = BASE_URL+"user";

    public static final String UPDATE_MESSAGE_PREFERENCE = BASE_URL+"user/messagePreference";
    public static final String UPDATE_LOCATION = BASE_URL+"user/location";
    public static final String CONTACT_US = BASE_URL+"user/contactUs";
    public static final String SWAP_PHOTOS_URL = BASE_URL+"user/photo/transfer";
    /**
     * Both GIF endpoints end with ?, so callers append their first parameter directly, with no
     * separator of their own.
     */
    public static final String GET_GIFS = GIFS_URL+"search?";
    public static final String GET_GIFS_TRENDING = GIFS_URL+"trending?";
    public static final String LOGOUT = BASE_URL+"user/logout";
    public static final String IS_ONLINE = BASE_URL+"users/isOnline";
    public static final String GET_PROFILE_BY_ID = BASE_URL+"users/info";
    /**
     * USER_LANGUAGE and LOCALE resolve to the same path.
     */
    public static final String USER_LANGUAGE = BASE_URL+"user/language";
    public static final String LOCALE = BASE_URL+"user/language";
    public static final String GET_BASE_DATA = BASE_URL+"appConfig";
    public static final String EVENTS_URL = BASE_URL+"event/search";
    public static final String EVENTS_LIKE = BASE_URL+"event/like";
    public static final String ALL_USERS_URL = BASE_URL+"users/search";
    public static final String RANDOM_USERS_URL = BASE_URL+"users/getRandomUser";
    public static final String UPDATE_SETTINGS = BASE_URL+"user/settings";
    public static final String BLOCK_USER = BASE_URL+"users/block";
    public static final String REPORT_USER = BASE_URL+"users/report";
    public static final String MARK_PROFILE_VIEW_URL = BASE_URL+"users/view";
    public static final String GET_BLOCKED_USERS = BASE_URL+"users/blocked";
    public static final String GET_VISITED = BASE_URL+"users/visited";
    public static final String GET_VISITORS = BASE_URL+"users/visitors";
    public static final String GET_REQUEST_LIKES = BASE_URL+"users/likedYou";
    public static final String GET_MUTUAL_LIKES = BASE_URL+"users/mutualLikes";
    public static final String GET_MY_LIKES = BASE_URL+"users/yourLikes";
    public static final String GET_SERVER_TIME = BASE_URL+"user/data";
    public static final String FACEBOOK_AUTH_URL = BASE_URL+"social/facebook/token";
    public static final String FACEBOOK_VERIFY_URL = BASE_URL+"social/facebook/confirm";

}
