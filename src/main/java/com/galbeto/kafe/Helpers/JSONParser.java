/*
 * Turns JSON response text into the app's model objects, and writes most of them to the local
 * LitePal store while doing so. The user parsers read a user object, which may be wrapped in
 * "user", listed under "found" or "users", or sent as a bare top-level array. They pull profile
 * fields through the lenient extract helpers, flatten list fields with
 * ArrayUtils.convertArrayToString, then save the User and hand it to the UserAccount singleton;
 * the login parsers also store the access token and id there. The event, base-data and GIF parsers
 * build EventItem, BaseDataItem and GifItem lists in the same key-by-key way. Keys read through
 * the helpers fall back to defaults when missing, while keys read with the plain getters must be
 * present or JSONException ends the parse.
 */
package com.galbeto.kafe.Helpers;

import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.GifItem;
import com.galbeto.kafe.Models.PhotoItem;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.Utils.BitmapUtils.ArrayUtils;
import com.galbeto.kafe.Utils.DateUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.callback.SaveCallback;

/**
 * Has only static methods and no fields, so calls share state only through UserAccount,
 * BaseDataHolder and the database, never through this class itself.
 */
public class JSONParser {

    // region Users

    // parsing user data
    public static void parseUserModelBasic(String response) throws JSONException {
        // Reads a login response but keeps only the access token and the user id on the
        // UserAccount singleton. Every read here uses a throwing getter, so a response lacking
        // user, user.profile, token, profile.name, profile.gender, id or newUser throws
        // JSONException before the account is changed.
        JSONObject loginJson = new JSONObject(response);
        JSONObject userJson = loginJson.getJSONObject("user");
        JSONObject profileJson = userJson.getJSONObject("profile");

        String token = loginJson.getString("token");
        String userName = profileJson.getString("name");
        String gender = profileJson.getString("gender");
        String id = userJson.getString("id");
        Boolean newUser = userJson.getBoolean("newUser");

        // saving in db
        UserAccount userAccount = UserAccount.getInstance();
        // Nothing else is written: no User row and no gallery photos are stored here, unlike
        // parseUserModel.
        userAccount.setAccessToken(token);
        userAccount.setId(id);
    }

    // parsing user data
    public static void parseUserModel(String response) throws JSONException {
        // Full login parse. user, user.profile, user.verification and user.messagePreferences are
        // required objects, because getJSONObject throws without them. gallery and every list
        // field are optional and become null when absent; extractArray and getImagesUrls turn that
        // null into an empty list.
        JSONObject loginJson = new JSONObject(response);
        JSONObject userJson = loginJson.getJSONObject("user");
        JSONObject galleryJson = userJson.has("gallery") ? userJson.getJSONObject("gallery") : null;
        JSONObject profileJson = userJson.getJSONObject("profile");

        // user json
        String email = extractValue("email", userJson);

        // login json
        String token = extractValue("token", loginJson);

        // profile json
        JSONArray travelsJson = profileJson.has("travels") ? profileJson.getJSONArray("travels") : null;
        // The same has-then-get pattern repeats for each list, so a missing list never throws, but
        // a key that is present and does not hold an array does.
        JSONArray foodsJson = profileJson.has("foods") ? profileJson.getJSONArray("foods") : null;
        JSONArray sportsJson = profileJson.has("sports") ? profileJson.getJSONArray("sports") : null;
        JSONArray hobbiesJson = profileJson.has("hobbies") ? profileJson.getJSONArray("hobbies") : null;
        JSONArray likeJson = profileJson.has("like") ? profileJson.getJSONArray("like") : null;
        JSONArray dislikeJson = profileJson.has("dislike") ? profileJson.getJSONArray("dislike") : null;
        JSONArray languagesJson = profileJson.has("languages") ? profileJson.getJSONArray("languages") : null;
        JSONArray instagramJson = userJson.has("instagramGallery") ? userJson.getJSONArray("instagramGallery") : null;
        // verification
        JSONObject verificationJson = userJson.getJSONObject("verification");
        // messagePreferences
        JSONObject messagePreferencesJson = userJson.getJSONObject("messagePreferences");

        // import data into models
        boolean instagramVerified = verificationJson.getBoolean("instagram");
        boolean facebookVerified = verificationJson.getBoolean("facebook");
        boolean online = userJson.getBoolean("online");
        String id = extractValue("id", userJson);
        String name = extractValue("name", profileJson);
        String city = extractValue("city", profileJson);
        String country = extractValue("country", profileJson);
        String gender = extractValue("gender", profileJson);
        String birthdayDate = extractValue("birthdayDate", profileJson);
        String homeTown = extractValue("homeTown", profileJson);
        String university = extractValue("university", profileJson);
        String aboutMe = extractValue("aboutMe", profileJson);
        String alcohol = extractValue("alcohol", profileJson);
        String children = extractValue("children", profileJson);
        String smoke = extractValue("smoke", profileJson);
        String relationship = extractValue("status", profileJson);
        String height = extractValue("height", profileJson);
        String iWant = extractValue("intent", profileJson);
        String hairColor = extractValue("hairColor", profileJson);
        String eyesColor = extractValue("eyesColor", profileJson);
        String income = extractValue("income", profileJson);
        String lastTimeOnline = extractValue("lastTimeOnline", userJson);
        String seeking = extractValue("seeking", profileJson);
        // newUser is kept as text and converted later with Boolean.valueOf, which gives true only
        // for "true" in any letter case, so "" from a missing key becomes false.
        String newUser = extractValue("newUser", userJson);
        boolean isPaid = userJson.getBoolean("isPaid");
        // messagePreferences
        String mPrefGender = extractPreferencesValue("gender", messagePreferencesJson);
        String mPrefIntent = extractPreferencesValue("intent", messagePreferencesJson);
        String mPrefStartAge = extractPreferencesValue("startAge", messagePreferencesJson);
        String mPrefEndAge = extractPreferencesValue("endAge", messagePreferencesJson);
        String mPrefStartHeight = extractPreferencesValue("startHeight", messagePreferencesJson);
        String mPrefEndHeight = extractPreferencesValue("endHeight", messagePreferencesJson);

        // Collects the gallery object's values in the order keys() yields them; a missing gallery
        // gives an empty list, so setImagesUrls always receives a list.
        ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

        ArrayList<String> instagramGallery = extractArray(instagramJson);
        ArrayList<String> travelsArray = extractArray(travelsJson);
        ArrayList<String> foodsArray = extractArray(foodsJson);
        ArrayList<String> sportsArray = extractArray(sportsJson);
        ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

        ArrayList<String> likeArray = extractArray(likeJson);
        ArrayList<String> dislikeArray = extractArray(dislikeJson);
        ArrayList<String> languagesArray = extractArray(languagesJson);

        // Only the four interest categories are counted; like, dislike and languages are left out.
        // Example: 2 travels, 1 food, 0 sports and 3 hobbies give 6.
        int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

        // saving in db
        if (!token.isEmpty()) {
            UserAccount userAccount = UserAccount.getInstance();
            userAccount.setAccessToken(token);
            userAccount.setId(id);
        }

        // Runs before the User is built. A gallery key that is not an integer makes
        // Integer.parseInt throw NumberFormatException out of this method, so no User is saved or
        // set as current in that case.
        saveImagesInDb(galleryJson);

        User currentUser = new User();

        currentUser.setUserId(id);
        currentUser.setOnline(online);
        currentUser.setInstagramVerified(instagramVerified);
        currentUser.setName(name);
        currentUser.setEmail(email);
        currentUser.setNewUser(Boolean.valueOf(newUser));
        currentUser.setSeeking(seeking);
        currentUser.setHomeTown(homeTown);
        currentUser.setCity(city);
        currentUser.setCountry(country);
        currentUser.setGender(gender);
        // Two forms of the birthday are kept: the result of DateUtils.getAge here and the raw
        // string on the next line. Of the parsers here, only this one stores the raw form.
        currentUser.setBirthdayDate(DateUtils.getAge(birthdayDate));
        currentUser.setOriginBirthdayDate(birthdayDate);
        currentUser.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
        currentUser.setLastTimeOnline(lastTimeOnline);
        currentUser.setUniversity(university);
        currentUser.setAboutMe(aboutMe);
        currentUser.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
        currentUser.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
        currentUser.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
        currentUser.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
        currentUser.setTotalInterestsSize(totalInterestsSize);
        currentUser.setAlcohol(alcohol);
        currentUser.setSmoke(smoke);
        currentUser.setChild(children);
        currentUser.setIncome(income);
        currentUser.setRelationship(relationship);
        currentUser.setIntent(iWant);
        currentUser.setHeight(height);
        currentUser.setHairColor(hairColor);
        currentUser.setEyesColor(eyesColor);
        // The Instagram list is passed as the list itself, not through convertArrayToString like
        // the other list fields.
        currentUser.setInstagramGallery(instagramGallery);
        currentUser.setFacebookVerified(facebookVerified);
        currentUser.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
        currentUser.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
        currentUser.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
        currentUser.setPaid(isPaid);

        // messagePreferences
        currentUser.setmPrefGender(mPrefGender);
        currentUser.setmPrefIntent(mPrefIntent);
        currentUser.setmPrefStartAge(mPrefStartAge);
        currentUser.setmPrefEndAge(mPrefEndAge);
        currentUser.setmPrefStartHeight(mPrefStartHeight);
        currentUser.setmPrefEndHeight(mPrefEndHeight);

        // The save runs asynchronously through LitePal and its result is ignored, so the row may
        // not be written yet when this method returns. The "id = ?" condition with the server id
        // picks the row to update; when none matches, LitePal inserts a new one.
        currentUser.saveOrUpdateAsync("id = ?", id).listen(new SaveCallback() {
            @Override
            public void onFinish(boolean success) {
            }
        });
        // saving to current user
        UserAccount.getInstance().setId(id);
        // The current user is set synchronously, so it is available right away even while the
        // background save may still be running.
        UserAccount.getInstance().setCurrentUser(currentUser);
    }

    public static void parseUserProfile(String response) throws JSONException {
        // Same mapping as parseUserModel, but the user fields sit at the top level next to token.
        // No email, online, newUser or messagePreferences is read. token uses getString, so a
        // missing token throws instead of being skipped.
        JSONObject loginJson = new JSONObject(response);
        // gallery stays optional, while profile and, below, verification are required objects.
        JSONObject galleryJson = loginJson.has("gallery") ? loginJson.getJSONObject("gallery") : null;
        JSONObject profileJson = loginJson.getJSONObject("profile");

        // login json
        String token = loginJson.getString("token");

        // profile json
        JSONArray travelsJson = profileJson.has("travels") ? profileJson.getJSONArray("travels") : null;
        JSONArray foodsJson = profileJson.has("foods") ? profileJson.getJSONArray("foods") : null;
        JSONArray sportsJson = profileJson.has("sports") ? profileJson.getJSONArray("sports") : null;
        JSONArray hobbiesJson = profileJson.has("hobbies") ? profileJson.getJSONArray("hobbies") : null;
        JSONArray likeJson = profileJson.has("like") ? profileJson.getJSONArray("like") : null;
        JSONArray dislikeJson = profileJson.has("dislike") ? profileJson.getJSONArray("dislike") : null;
        JSONArray languagesJson = profileJson.has("languages") ? profileJson.getJSONArray("languages") : null;
        JSONArray instagramJson = loginJson.has("instagramGallery") ? loginJson.getJSONArray("instagramGallery") : null;
        // verification
        JSONObject verificationJson = loginJson.getJSONObject("verification");

        // importing data into models
        // verification json
        boolean instagramVerified = verificationJson.getBoolean("instagram");
        boolean facebookVerified = verificationJson.getBoolean("facebook");

        // A missing id gives "", which is then used both as the account id and as the value in the
        // save condition below.
        String id = extractValue("id", loginJson);
        String name = extractValue("name", profileJson);
        String city = extractValue("city", profileJson);
        String country = extractValue("country", profileJson);
        String gender = extractValue("gender", profileJson);
        String birthdayDate = extractValue("birthdayDate", profileJson);
        String homeTown = extractValue("homeTown", profileJson);
        String university = extractValue("university", profileJson);
        String aboutMe = extractValue("aboutMe", profileJson);
        String alcohol = extractValue("alcohol", profileJson);
        String children = extractValue("children", profileJson);
        String smoke = extractValue("smoke", profileJson);
        String relationship = extractValue("status", profileJson);
        String height = extractValue("height", profileJson);
        String iWant = extractValue("intent", profileJson);
        String hairColor = extractValue("hairColor", profileJson);
        String eyesColor = extractValue("eyesColor", profileJson);
        String lastTimeOnline = extractValue("lastTimeOnline", loginJson);
        // isPaid uses the lenient extractBoolValue here, so a missing key gives false, whereas
        // parseUserModel requires it through getBoolean.
        boolean isPaid = extractBoolValue("isPaid", loginJson);

        ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

        ArrayList<String> instagramGallery = extractArray(instagramJson);
        ArrayList<String> travelsArray = extractArray(travelsJson);
        ArrayList<String> foodsArray = extractArray(foodsJson);
        ArrayList<String> sportsArray = extractArray(sportsJson);
        ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

        ArrayList<String> likeArray = extractArray(likeJson);
        ArrayList<String> dislikeArray = extractArray(dislikeJson);
        ArrayList<String> languagesArray = extractArray(languagesJson);

        int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

        // saving to db
        UserAccount userAccount = UserAccount.getInstance();
        userAccount.setAccessToken(token);
        userAccount.setId(id);

        // The gallery keys must parse as integers, the same rule as in parseUserModel.
        saveImagesInDb(galleryJson);

        User currentUser = new User();

        currentUser.setUserId(id);
        currentUser.setPaid(isPaid);
        currentUser.setInstagramVerified(instagramVerified);
        currentUser.setName(name);
        currentUser.setHomeTown(homeTown);
        currentUser.setCity(city);
        currentUser.setCountry(country);
        currentUser.setGender(gender);
        currentUser.setBirthdayDate(DateUtils.getAge(birthdayDate));
        currentUser.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
        currentUser.setLastTimeOnline(lastTimeOnline);
        currentUser.setUniversity(university);
        currentUser.setAboutMe(aboutMe);
        currentUser.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
        currentUser.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
        currentUser.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
        currentUser.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
        currentUser.setTotalInterestsSize(totalInterestsSize);
        currentUser.setAlcohol(alcohol);
        currentUser.setSmoke(smoke);
        currentUser.setChild(children);
        currentUser.setRelationship(relationship);
        // status feeds both setRelationship and setStatus here; parseUserModel sets only
        // setRelationship.
        currentUser.setStatus(relationship);
        currentUser.setIntent(iWant);
        currentUser.setHeight(height);
        currentUser.setHairColor(hairColor);
        currentUser.setEyesColor(eyesColor);
        currentUser.setInstagramGallery(instagramGallery);
        currentUser.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
        currentUser.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
        currentUser.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
        currentUser.setFacebookVerified(facebookVerified);

        // Same asynchronous, result-ignoring save as in parseUserModel; the account id was already
        // set above, so only the current user is assigned after it.
        currentUser.saveOrUpdateAsync("id = ?", id).listen(new SaveCallback() {
            @Override
            public void onFinish(boolean success) {
            }
        });
        // saving to current user
        UserAccount.getInstance().setCurrentUser(currentUser);
    }

    /**
     * Parses another user's profile wrapped in "user" and returns it. It never touches the access
     * token or the current user; it only saves the User and passes it to UserAccount.addUser. The
     * objects user, profile and verification, and the booleans online, instagram and facebook, are
     * required.
     */
    public static User parseChatUserProfile(String response) throws JSONException {
        JSONObject chatUserJson = new JSONObject(response);
        JSONObject userJson = chatUserJson.getJSONObject("user");
        JSONObject galleryJson = userJson.has("gallery") ? userJson.getJSONObject("gallery") : null;
        // gallery is optional, while profile is not.
        JSONObject profileJson = userJson.getJSONObject("profile");

        JSONArray travelsJson = profileJson.has("travels") ? profileJson.getJSONArray("travels") : null;
        JSONArray foodsJson = profileJson.has("foods") ? profileJson.getJSONArray("foods") : null;
        JSONArray sportsJson = profileJson.has("sports") ? profileJson.getJSONArray("sports") : null;
        JSONArray hobbiesJson = profileJson.has("hobbies") ? profileJson.getJSONArray("hobbies") : null;
        JSONArray likeJson = profileJson.has("like") ? profileJson.getJSONArray("like") : null;
        JSONArray dislikeJson = profileJson.has("dislike") ? profileJson.getJSONArray("dislike") : null;
        JSONArray languagesJson = profileJson.has("languages") ? profileJson.getJSONArray("languages") : null;
        JSONArray instagramJson = userJson.has("instagramGallery") ? userJson.getJSONArray("instagramGallery") : null;
        // verification
        JSONObject verificationJson = userJson.getJSONObject("verification");

        boolean instagramVerified = verificationJson.getBoolean("instagram");
        boolean facebookVerified = verificationJson.getBoolean("facebook");
        // online is read strictly with getBoolean, while the later flags use the lenient helpers.
        boolean online = userJson.getBoolean("online");

        String id = extractValue("id", userJson);
        // role is read only in this parser.
        String role = extractValue("role", userJson);
        String name = extractValue("name", profileJson);
        String city = extractValue("city", profileJson);
        String country = extractValue("country", profileJson);
        String gender = extractValue("gender", profileJson);
        String birthdayDate = extractValue("birthdayDate", profileJson);
        String homeTown = extractValue("homeTown", profileJson);
        String university = extractValue("university", profileJson);
        String aboutMe = extractValue("aboutMe", profileJson);
        String alcohol = extractValue("alcohol", profileJson);
        String children = extractValue("children", profileJson);
        String smoke = extractValue("smoke", profileJson);
        String status = extractValue("status", profileJson);
        String height = extractValue("height", profileJson);
        String iWant = extractValue("intent", profileJson);
        String hairColor = extractValue("hairColor", profileJson);
        String eyesColor = extractValue("eyesColor", profileJson);
        String lastTimeOnline = extractValue("lastTimeOnline", userJson);
        // A missing isBlocked or isPaid reads as false, but a missing iCanWrite reads as true
        // through extractBoolPreferencesValue, so setCanMessage receives true for a profile
        // without that key.
        boolean isBlocked = extractBoolValue("isBlocked", userJson);
        String thumbnail = extractValue("thumbnail", userJson);
        String userStatus = extractValue("userStatus", userJson);

        boolean isPaid = extractBoolValue("isPaid", userJson);
        boolean iCanWrite = extractBoolPreferencesValue("iCanWrite", userJson);
        // isLiked stays text here; the setLiked call below handles the empty case.
        String isLiked = extractValue("isLiked", userJson);

        ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

        ArrayList<String> travelsArray = extractArray(travelsJson);
        ArrayList<String> foodsArray = extractArray(foodsJson);
        ArrayList<String> sportsArray = extractArray(sportsJson);
        ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

        ArrayList<String> likeArray = extractArray(likeJson);
        ArrayList<String> dislikeArray = extractArray(dislikeJson);
        ArrayList<String> languagesArray = extractArray(languagesJson);
        ArrayList<String> instagramGallery = extractArray(instagramJson);

        int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

        User currentUser = new User();

        currentUser.setUserId(id);
        currentUser.setRole(role);
        currentUser.setPaid(isPaid);
        currentUser.setUserStatus(userStatus);
        currentUser.setInstagramVerified(instagramVerified);
        currentUser.setName(name);
        currentUser.setHomeTown(homeTown);
        currentUser.setCity(city);
        currentUser.setCountry(country);
        currentUser.setGender(gender);
        currentUser.setBirthdayDate(DateUtils.getAge(birthdayDate));
        currentUser.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
        currentUser.setLastTimeOnline(lastTimeOnline);
        currentUser.setUniversity(university);
        currentUser.setAboutMe(aboutMe);
        currentUser.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
        currentUser.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
        currentUser.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
        currentUser.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
        currentUser.setTotalInterestsSize(totalInterestsSize);
        currentUser.setAlcohol(alcohol);
        currentUser.setSmoke(smoke);
        currentUser.setChild(children);
        currentUser.setRelationship(status);
        currentUser.setStatus(status);
        currentUser.setIntent(iWant);
        currentUser.setHeight(height);
        currentUser.setHairColor(hairColor);
        currentUser.setEyesColor(eyesColor);
        currentUser.setOnline(online);
        currentUser.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
        currentUser.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
        currentUser.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
        currentUser.setInstagramGallery(instagramGallery);
        // The top-level thumbnail, not an entry from the gallery list, becomes the profile image.
        currentUser.setProfileImage(thumbnail);
        currentUser.setBlocked(isBlocked);
        currentUser.setFacebookVerified(facebookVerified);
        currentUser.setCanMessage(iCanWrite);
        // "" is swapped for "false" before Boolean.parseBoolean, which is true only for "true" in
        // any case: "true" gives true, "" and "yes" give false.
        currentUser.setLiked(Boolean.parseBoolean(isLiked.isEmpty() ? "false" : isLiked));
        // saveUser runs before addUser; the returned object is the same instance handed to both.
        currentUser.saveUser();
        UserAccount.getInstance().addUser(currentUser);

        return currentUser;
    }

    /**
     * Same fields and side effects as parseChatUserProfile, but the response is the user object
     * itself rather than one wrapped under "user", and role is not read.
     */
    public static User parseRandomUserProfile(String response) throws JSONException {
        JSONObject userJson = new JSONObject(response);
        JSONObject galleryJson = userJson.has("gallery") ? userJson.getJSONObject("gallery") : null;
        JSONObject profileJson = userJson.getJSONObject("profile");

        JSONArray travelsJson = profileJson.has("travels") ? profileJson.getJSONArray("travels") : null;
        JSONArray foodsJson = profileJson.has("foods") ? profileJson.getJSONArray("foods") : null;
        JSONArray sportsJson = profileJson.has("sports") ? profileJson.getJSONArray("sports") : null;
        JSONArray hobbiesJson = profileJson.has("hobbies") ? profileJson.getJSONArray("hobbies") : null;
        JSONArray likeJson = profileJson.has("like") ? profileJson.getJSONArray("like") : null;
        JSONArray dislikeJson = profileJson.has("dislike") ? profileJson.getJSONArray("dislike") : null;
        JSONArray languagesJson = profileJson.has("languages") ? profileJson.getJSONArray("languages") : null;
        // The optional keys are tested on the top-level object here, because there is no wrapper.
        JSONArray instagramJson = userJson.has("instagramGallery") ? userJson.getJSONArray("instagramGallery") : null;
        // verification
        JSONObject verificationJson = userJson.getJSONObject("verification");

        boolean instagramVerified = verificationJson.getBoolean("instagram");
        boolean facebookVerified = verificationJson.getBoolean("facebook");

        String id = extractValue("id", userJson);
        String name = extractValue("name", profileJson);
        String city = extractValue("city", profileJson);
        String country = extractValue("country", profileJson);
        String gender = extractValue("gender", profileJson);
        String birthdayDate = extractValue("birthdayDate", profileJson);
        String homeTown = extractValue("homeTown", profileJson);
        String university = extractValue("university", profileJson);
        String aboutMe = extractValue("aboutMe", profileJson);
        String alcohol = extractValue("alcohol", profileJson);
        String children = extractValue("children", profileJson);
        String smoke = extractValue("smoke", profileJson);
        String status = extractValue("status", profileJson);
        String height = extractValue("height", profileJson);
        String iWant = extractValue("intent", profileJson);
        String hairColor = extractValue("hairColor", profileJson);
        String eyesColor = extractValue("eyesColor", profileJson);
        String lastTimeOnline = extractValue("lastTimeOnline", userJson);
        // online is read with getBoolean, so a missing key throws here even though the nearby
        // flags are lenient.
        boolean online = userJson.getBoolean("online");
        boolean isPaid = extractBoolValue("isPaid", userJson);
        String thumbnail = extractValue("thumbnail", userJson);
        String userStatus = extractValue("userStatus", userJson);
        String isLiked = extractValue("isLiked", userJson);

        ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

        ArrayList<String> travelsArray = extractArray(travelsJson);
        ArrayList<String> foodsArray = extractArray(foodsJson);
        ArrayList<String> sportsArray = extractArray(sportsJson);
        ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

        ArrayList<String> likeArray = extractArray(likeJson);
        ArrayList<String> dislikeArray = extractArray(dislikeJson);
        ArrayList<String> languagesArray = extractArray(languagesJson);
        ArrayList<String> instagramGallery = extractArray(instagramJson);

        boolean isBlocked = extractBoolValue("isBlocked", userJson);
        // Defaults to true when absent, unlike isBlocked on the line above, which defaults to
        // false.
        boolean iCanWrite = extractBoolPreferencesValue("iCanWrite", userJson);

        int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

        User currentUser = new User();

        currentUser.setUserId(id);
        currentUser.setPaid(isPaid);
        currentUser.setInstagramVerified(instagramVerified);
        currentUser.setName(name);
        currentUser.setHomeTown(homeTown);
        currentUser.setCity(city);
        currentUser.setCountry(country);
        currentUser.setGender(gender);
        currentUser.setUserStatus(userStatus);
        currentUser.setBirthdayDate(DateUtils.getAge(birthdayDate));
        currentUser.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
        currentUser.setLastTimeOnline(lastTimeOnline);
        currentUser.setUniversity(university);
        currentUser.setAboutMe(aboutMe);
        currentUser.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
        currentUser.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
        currentUser.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
        currentUser.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
        currentUser.setTotalInterestsSize(totalInterestsSize);
        currentUser.setAlcohol(alcohol);
        currentUser.setSmoke(smoke);
        currentUser.setProfileImage(thumbnail);
        currentUser.setChild(children);
        currentUser.setRelationship(status);
        currentUser.setStatus(status);
        currentUser.setIntent(iWant);
        currentUser.setHeight(height);
        currentUser.setHairColor(hairColor);
        currentUser.setEyesColor(eyesColor);
        currentUser.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
        currentUser.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
        currentUser.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
        currentUser.setInstagramGallery(instagramGallery);
        currentUser.setOnline(online);
        currentUser.setBlocked(isBlocked);
        currentUser.setFacebookVerified(facebookVerified);
        currentUser.setCanMessage(iCanWrite);
        // Same "" to "false" mapping as in parseChatUserProfile.
        currentUser.setLiked(Boolean.parseBoolean(isLiked.isEmpty() ? "false" : isLiked));
        currentUser.saveUser();
        UserAccount.getInstance().addUser(currentUser);


        return currentUser;
    }

    /**
     * Builds one User per element of the required "found" array, in array order, and both
     * registers and saves each one.
     */
    public static ArrayList<User> getUsersModels(String response) throws JSONException {
        UserAccount userAccount = UserAccount.getInstance();
        ArrayList<User> usersList = new ArrayList<>();

        JSONObject usersJson = new JSONObject(response);
        JSONArray foundJson = usersJson.getJSONArray("found");

        // Each entry is saved as soon as it is built, so a JSONException on a later entry, such as
        // a missing profile, verification or online, aborts the method after earlier entries were
        // already added and saved.
        for (int i = 0; i < foundJson.length(); i++) {
            JSONObject currentUser = foundJson.getJSONObject(i);

            JSONObject galleryJson = currentUser.has("gallery") ? currentUser.getJSONObject("gallery") : null;
            JSONObject profileJsonObject = currentUser.getJSONObject("profile");
            final JSONArray instagramJson = currentUser.has("instagramGallery") ? currentUser.getJSONArray("instagramGallery") : null;

            final JSONArray travelsJson = profileJsonObject.has("travels") ? profileJsonObject.getJSONArray("travels") : null;
            final JSONArray foodsJson = profileJsonObject.has("foods") ? profileJsonObject.getJSONArray("foods") : null;
            final JSONArray sportsJson = profileJsonObject.has("sports") ? profileJsonObject.getJSONArray("sports") : null;
            final JSONArray hobbiesJson = profileJsonObject.has("hobbies") ? profileJsonObject.getJSONArray("hobbies") : null;
            final JSONArray likeJson = profileJsonObject.has("like") ? profileJsonObject.getJSONArray("like") : null;
            final JSONArray dislikeJson = profileJsonObject.has("dislike") ? profileJsonObject.getJSONArray("dislike") : null;
            final JSONArray languagesJson = profileJsonObject.has("languages") ? profileJsonObject.getJSONArray("languages") : null;

            //verification
            JSONObject verificationJson = currentUser.getJSONObject("verification");
            boolean instagramVerified = verificationJson.getBoolean("instagram");
            boolean facebookVerified = verificationJson.getBoolean("facebook");
            boolean isOnline = currentUser.getBoolean("online");

            // A missing id gives "", which then becomes the user id of the saved entry.
            String id = extractValue("id", currentUser);

            String name = extractValue("name", profileJsonObject);
            String city = extractValue("city", profileJsonObject);
            String country = extractValue("country", profileJsonObject);
            String gender = extractValue("gender", profileJsonObject);
            String birthdayDate = extractValue("birthdayDate", profileJsonObject);
            String homeTown = extractValue("homeTown", profileJsonObject);
            String university = extractValue("university", profileJsonObject);
            String aboutMe = extractValue("aboutMe", profileJsonObject);
            String alcohol = extractValue("alcohol", profileJsonObject);
            String children = extractValue("children", profileJsonObject);
            String smoke = extractValue("smoke", profileJsonObject);
            String status = extractValue("status", profileJsonObject);
            String height = extractValue("height", profileJsonObject);
            String intent = extractValue("intent", profileJsonObject);
            String hairColor = extractValue("hairColor", profileJsonObject);
            String eyesColor = extractValue("eyesColor", profileJsonObject);
            String lastTimeOnline = extractValue("lastTimeOnline", currentUser);
            // match arrives as text and is turned into a number at the setMatch call below.
            String match = extractValue("match", currentUser);
            String isLiked = extractValue("isLiked", currentUser);
            String thumbnail = extractValue("thumbnail", currentUser);
            String userStatus = extractValue("userStatus", currentUser);
            boolean isBlocked = extractBoolValue("isBlocked", currentUser);
            boolean isPaid = extractBoolValue("isPaid", currentUser);
            boolean iCanWrite = extractBoolPreferencesValue("iCanWrite", currentUser);
            // isRecentlyCreated is read only in this parser and defaults to false when absent.
            boolean isRecentlyCreated = extractBoolValue("isRecentlyCreated", currentUser);

            ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

            ArrayList<String> travelsArray = extractArray(travelsJson);
            ArrayList<String> foodsArray = extractArray(foodsJson);
            ArrayList<String> sportsArray = extractArray(sportsJson);
            ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

            ArrayList<String> likeArray = extractArray(likeJson);
            ArrayList<String> dislikeArray = extractArray(dislikeJson);
            ArrayList<String> languagesArray = extractArray(languagesJson);
            ArrayList<String> instagramGallery = extractArray(instagramJson);

            int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

            User user = new User();

            user.setUserId(id);
            user.setOnline(isOnline);
            user.setPaid(isPaid);
            user.setInstagramVerified(instagramVerified);
            user.setName(name);
            user.setHomeTown(homeTown);
            user.setCity(city);
            user.setUserStatus(userStatus);
            user.setCountry(country);
            user.setGender(gender);
            user.setBirthdayDate(DateUtils.getAge(birthdayDate));
            user.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
            user.setLastTimeOnline(lastTimeOnline);
            user.setUniversity(university);
            user.setAboutMe(aboutMe);
            user.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
            user.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
            user.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
            user.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
            user.setTotalInterestsSize(totalInterestsSize);
            user.setAlcohol(alcohol);
            user.setSmoke(smoke);
            user.setChild(children);
            user.setRelationship(status);
            user.setIntent(intent);
            user.setHeight(height);
            user.setProfileImage(thumbnail);
            // An empty match becomes 0 and "87" becomes 87. A text that is not an integer, such as
            // "87.5", makes Integer.parseInt throw NumberFormatException, which is unchecked and
            // ends the loop.
            user.setMatch(Integer.parseInt(match.isEmpty() ? "0" : match));
            user.setHairColor(hairColor);
            user.setEyesColor(eyesColor);
            user.setLiked(Boolean.parseBoolean(isLiked.isEmpty() ? "false" : isLiked));
            user.setBlocked(isBlocked);
            user.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
            user.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
            user.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
            user.setInstagramGallery(instagramGallery);
            user.setFacebookVerified(facebookVerified);
            user.setCanMessage(iCanWrite);
            user.setRecentlyCreated(isRecentlyCreated);

            // The returned list, UserAccount.addUser and saveUser all receive the same instance.
            usersList.add(user);
            userAccount.addUser(user);

            user.saveUser();

        }

        return usersList;
    }

    /**
     * Parses the required "users" array into Users marked as blocked. No verification object is
     * read, so entries without one still parse, and entries are saved but not passed to
     * UserAccount.addUser.
     */
    public static ArrayList<User> getBlockedUsersModels(String response) throws JSONException {
        UserAccount userAccount = UserAccount.getInstance();
        ArrayList<User> usersListBlocked = new ArrayList<>();

        JSONObject usersJson = new JSONObject(response);
        JSONArray usersJsonList = usersJson.getJSONArray("users");

        for (int i = 0; i < usersJsonList.length(); i++) {
            JSONObject currentUser = usersJsonList.getJSONObject(i);

            JSONObject galleryJson = currentUser.has("gallery") ? currentUser.getJSONObject("gallery") : null;
            // profile is required for each entry, and online below is required as well.
            JSONObject profileJsonObject = currentUser.getJSONObject("profile");

            final JSONArray travelsJson = profileJsonObject.has("travels") ? profileJsonObject.getJSONArray("travels") : null;
            final JSONArray foodsJson = profileJsonObject.has("foods") ? profileJsonObject.getJSONArray("foods") : null;
            final JSONArray sportsJson = profileJsonObject.has("sports") ? profileJsonObject.getJSONArray("sports") : null;
            final JSONArray hobbiesJson = profileJsonObject.has("hobbies") ? profileJsonObject.getJSONArray("hobbies") : null;
            final JSONArray likeJson = profileJsonObject.has("like") ? profileJsonObject.getJSONArray("like") : null;
            final JSONArray dislikeJson = profileJsonObject.has("dislike") ? profileJsonObject.getJSONArray("dislike") : null;
            final JSONArray languagesJson = profileJsonObject.has("languages") ? profileJsonObject.getJSONArray("languages") : null;

            String id = extractValue("id", currentUser);

            String name = extractValue("name", profileJsonObject);
            String city = extractValue("city", profileJsonObject);
            String country = extractValue("country", profileJsonObject);
            String gender = extractValue("gender", profileJsonObject);
            String birthdayDate = extractValue("birthdayDate", profileJsonObject);
            String homeTown = extractValue("homeTown", profileJsonObject);
            String university = extractValue("university", profileJsonObject);
            String aboutMe = extractValue("aboutMe", profileJsonObject);
            String alcohol = extractValue("alcohol", profileJsonObject);
            String children = extractValue("children", profileJsonObject);
            String smoke = extractValue("smoke", profileJsonObject);
            String status = extractValue("status", profileJsonObject);
            String height = extractValue("height", profileJsonObject);
            String intent = extractValue("intent", profileJsonObject);
            String hairColor = extractValue("hairColor", profileJsonObject);
            String eyesColor = extractValue("eyesColor", profileJsonObject);
            String lastTimeOnline = extractValue("lastTimeOnline", currentUser);
            String match = extractValue("match", currentUser);
            String isLiked = extractValue("isLiked", currentUser);
            String thumbnail = extractValue("thumbnail", currentUser);
            final boolean isBlockedJsonVal = extractBoolValue("isBlocked", currentUser);
            boolean isPaid = extractBoolValue("isPaid", currentUser);
            // A missing online throws here and ends the loop after earlier entries were already
            // saved.
            boolean isOnline = currentUser.getBoolean("online");
            boolean iCanWrite = extractBoolPreferencesValue("iCanWrite", currentUser);
            String userStatus = extractValue("userStatus", currentUser);

            ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

            ArrayList<String> travelsArray = extractArray(travelsJson);
            ArrayList<String> foodsArray = extractArray(foodsJson);
            ArrayList<String> sportsArray = extractArray(sportsJson);
            ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

            ArrayList<String> likeArray = extractArray(likeJson);
            ArrayList<String> dislikeArray = extractArray(dislikeJson);
            ArrayList<String> languagesArray = extractArray(languagesJson);
            int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

            // No Instagram gallery or verification flags are set on blocked entries.
            User user = new User();

            user.setUserId(id);
            user.setName(name);
            user.setPaid(isPaid);
            user.setHomeTown(homeTown);
            user.setCity(city);
            user.setCountry(country);
            user.setGender(gender);
            user.setUserStatus(userStatus);
            user.setBirthdayDate(DateUtils.getAge(birthdayDate));
            user.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
            user.setLastTimeOnline(lastTimeOnline);
            user.setUniversity(university);
            user.setAboutMe(aboutMe);
            user.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
            user.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
            user.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
            user.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
            user.setTotalInterestsSize(totalInterestsSize);
            user.setAlcohol(alcohol);
            user.setSmoke(smoke);
            user.setChild(children);
            user.setRelationship(status);
            user.setIntent(intent);
            user.setHeight(height);
            user.setHairColor(hairColor);
            user.setEyesColor(eyesColor);
            // Every entry from this list is stored with the blocked flag set, whatever else the
            // entry holds.
            user.setBlocked(true);
            user.setOnline(isOnline);
            user.setProfileImage(thumbnail);
            user.setLiked(Boolean.parseBoolean(isLiked.isEmpty() ? "false" : isLiked));
            user.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
            user.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
            user.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
            user.setCanMessage(iCanWrite);

            usersListBlocked.add(user);
            // Saved without UserAccount.addUser, unlike the other list parsers in this class.
            user.saveUser();
        }

        return usersListBlocked;
    }

    /**
     * The response is a bare JSON array rather than an object, so new JSONArray throws
     * JSONException if the text is an object. Each entry also carries likeDate and distance.
     */
    public static ArrayList<User> getLikedUsersModels(String response) throws JSONException {
        UserAccount userAccount = UserAccount.getInstance();

        ArrayList<User> usersList = new ArrayList<>();

        // An empty array "[]" returns an empty list and saves nothing.
        JSONArray usersJson = new JSONArray(response);

        for (int i = 0; i < usersJson.length(); i++) {
            JSONObject currentUser = usersJson.getJSONObject(i);

            JSONObject galleryJson = currentUser.has("gallery") ? currentUser.getJSONObject("gallery") : null;
            JSONObject profileJsonObject = currentUser.getJSONObject("profile");
            final JSONArray instagramJson = currentUser.has("instagramGallery") ? currentUser.getJSONArray("instagramGallery") : null;

            final JSONArray travelsJson = profileJsonObject.has("travels") ? profileJsonObject.getJSONArray("travels") : null;
            final JSONArray foodsJson = profileJsonObject.has("foods") ? profileJsonObject.getJSONArray("foods") : null;
            final JSONArray sportsJson = profileJsonObject.has("sports") ? profileJsonObject.getJSONArray("sports") : null;
            final JSONArray hobbiesJson = profileJsonObject.has("hobbies") ? profileJsonObject.getJSONArray("hobbies") : null;
            final JSONArray likeJson = profileJsonObject.has("like") ? profileJsonObject.getJSONArray("like") : null;
            final JSONArray dislikeJson = profileJsonObject.has("dislike") ? profileJsonObject.getJSONArray("dislike") : null;
            final JSONArray languagesJson = profileJsonObject.has("languages") ? profileJsonObject.getJSONArray("languages") : null;

            //verification
            JSONObject verificationJson = currentUser.getJSONObject("verification");
            // verification and both of its flags are required here, so an entry without them
            // aborts the loop.
            boolean instagramVerified = verificationJson.getBoolean("instagram");
            boolean facebookVerified = verificationJson.getBoolean("facebook");

            String id = extractValue("id", currentUser);

            String name = extractValue("name", profileJsonObject);
            String city = extractValue("city", profileJsonObject);
            String country = extractValue("country", profileJsonObject);
            String gender = extractValue("gender", profileJsonObject);
            String birthdayDate = extractValue("birthdayDate", profileJsonObject);
            String homeTown = extractValue("homeTown", profileJsonObject);
            String university = extractValue("university", profileJsonObject);
            String aboutMe = extractValue("aboutMe", profileJsonObject);
            String alcohol = extractValue("alcohol", profileJsonObject);
            String children = extractValue("children", profileJsonObject);
            String smoke = extractValue("smoke", profileJsonObject);
            String status = extractValue("status", profileJsonObject);
            String height = extractValue("height", profileJsonObject);
            String intent = extractValue("intent", profileJsonObject);
            String hairColor = extractValue("hairColor", profileJsonObject);
            String eyesColor = extractValue("eyesColor", profileJsonObject);
            String lastTimeOnline = extractValue("lastTimeOnline", currentUser);
            // likeDate is passed on as received text, without date parsing.
            String likeDate = extractValue("likeDate", currentUser);
            // distance may be absent; it is converted only when it is not empty.
            String distance = extractValue("distance", currentUser);
            String match = extractValue("match", currentUser);
            String userStatus = extractValue("userStatus", currentUser);
            String isLiked = extractValue("isLiked", currentUser);
            boolean isPaid = extractBoolValue("isPaid", currentUser);
            boolean iCanWrite = extractBoolPreferencesValue("iCanWrite", currentUser);
            String thumbnail = extractValue("thumbnail", currentUser);

            ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

            ArrayList<String> travelsArray = extractArray(travelsJson);
            ArrayList<String> foodsArray = extractArray(foodsJson);
            ArrayList<String> sportsArray = extractArray(sportsJson);
            ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

            ArrayList<String> likeArray = extractArray(likeJson);
            ArrayList<String> dislikeArray = extractArray(dislikeJson);
            ArrayList<String> languagesArray = extractArray(languagesJson);
            ArrayList<String> instagramGallery = extractArray(instagramJson);

            int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

            User user = new User();

            user.setUserId(id);
            user.setPaid(isPaid);
            user.setInstagramVerified(instagramVerified);
            user.setName(name);
            user.setHomeTown(homeTown);
            user.setCity(city);
            user.setCountry(country);
            user.setGender(gender);
            user.setUserStatus(userStatus);
            user.setBirthdayDate(DateUtils.getAge(birthdayDate));
            user.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
            user.setLastTimeOnline(lastTimeOnline);
            user.setUniversity(university);
            user.setAboutMe(aboutMe);
            user.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
            user.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
            user.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
            user.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
            user.setTotalInterestsSize(totalInterestsSize);
            user.setAlcohol(alcohol);
            user.setSmoke(smoke);
            // The distance is divided by 1000 and rounded to a whole number before being stored as
            // text. "12345.6" gives 12.3456 and then "12"; "1500" gives 1.5, which Math.round
            // takes up to "2". A non-numeric value throws NumberFormatException, and an empty one
            // leaves the distance unset.
            if (!distance.isEmpty()) {
                user.setDistance(String.valueOf(Math.round(Float.parseFloat(distance) / 1000)));
            }
            user.setChild(children);
            user.setRelationship(status);
            user.setIntent(intent);
            user.setHeight(height);
            user.setHairColor(hairColor);
            user.setEyesColor(eyesColor);
            user.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
            user.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
            user.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
            user.setLikeDate(likeDate);
            user.setInstagramGallery(instagramGallery);
            // Same parsing as in getUsersModels: empty becomes 0, and a non-integer text throws.
            user.setMatch(Integer.parseInt(match.isEmpty() ? "0" : match));
            user.setLiked(Boolean.parseBoolean(isLiked.isEmpty() ? "false" : isLiked));
            user.setFacebookVerified(facebookVerified);
            user.setProfileImage(thumbnail);
            user.setCanMessage(iCanWrite);

            usersList.add(user);
            // Registered before saving, as in getUsersModels.
            userAccount.addUser(user);

            user.saveUser();

        }

        return usersList;

    }

    /**
     * Same shape and side effects as getLikedUsersModels, with viewDate in place of likeDate; the
     * response is again a bare array.
     */
    public static ArrayList<User> getVisitUsersModels(String response) throws JSONException {
        UserAccount userAccount = UserAccount.getInstance();

        ArrayList<User> usersList = new ArrayList<>();

        JSONArray usersJson = new JSONArray(response);

        for (int i = 0; i < usersJson.length(); i++) {
            JSONObject currentUser = usersJson.getJSONObject(i);


            JSONObject galleryJson = currentUser.has("gallery") ? currentUser.getJSONObject("gallery") : null;
            JSONObject profileJsonObject = currentUser.getJSONObject("profile");
            final JSONArray instagramJson = currentUser.has("instagramGallery") ? currentUser.getJSONArray("instagramGallery") : null;

            final JSONArray travelsJson = profileJsonObject.has("travels") ? profileJsonObject.getJSONArray("travels") : null;
            final JSONArray foodsJson = profileJsonObject.has("foods") ? profileJsonObject.getJSONArray("foods") : null;
            final JSONArray sportsJson = profileJsonObject.has("sports") ? profileJsonObject.getJSONArray("sports") : null;
            final JSONArray hobbiesJson = profileJsonObject.has("hobbies") ? profileJsonObject.getJSONArray("hobbies") : null;
            final JSONArray likeJson = profileJsonObject.has("like") ? profileJsonObject.getJSONArray("like") : null;
            final JSONArray dislikeJson = profileJsonObject.has("dislike") ? profileJsonObject.getJSONArray("dislike") : null;
            final JSONArray languagesJson = profileJsonObject.has("languages") ? profileJsonObject.getJSONArray("languages") : null;

            // verification
            JSONObject verificationJson = currentUser.getJSONObject("verification");
            // verification is required here too, as in the liked list.
            boolean instagramVerified = verificationJson.getBoolean("instagram");
            boolean facebookVerified = verificationJson.getBoolean("facebook");

            final String isLiked = extractValue("isLiked", currentUser);

            final String uid = extractValue("id", currentUser);
            final String name = extractValue("name", profileJsonObject);
            final String city = extractValue("city", profileJsonObject);
            final String country = extractValue("country", profileJsonObject);
            final String gender = extractValue("gender", profileJsonObject);
            final String birthdayDate = extractValue("birthdayDate", profileJsonObject);
            final String homeTown = extractValue("homeTown", profileJsonObject);
            final String university = extractValue("university", profileJsonObject);
            final String aboutMe = extractValue("aboutMe", profileJsonObject);
            final String alcohol = extractValue("alcohol", profileJsonObject);
            final String children = extractValue("children", profileJsonObject);
            final String smoke = extractValue("smoke", profileJsonObject);
            final String status = extractValue("status", profileJsonObject);
            final String height = extractValue("height", profileJsonObject);
            final String intent = extractValue("intent", profileJsonObject);
            final String hairColor = extractValue("hairColor", profileJsonObject);
            final String eyesColor = extractValue("eyesColor", profileJsonObject);
            final String lastTimeOnline = extractValue("lastTimeOnline", currentUser);

            // viewDate is stored as received text.
            String viewDate = extractValue("viewDate", currentUser);
            String distance = extractValue("distance", currentUser);
            String match = extractValue("match", currentUser);
            String thumbnail = extractValue("thumbnail", currentUser);
            String userStatus = extractValue("userStatus", currentUser);
            boolean isPaid = extractBoolValue("isPaid", currentUser);
            boolean iCanWrite = extractBoolPreferencesValue("iCanWrite", currentUser);

            ArrayList<String> imagesUrlsArray = getImagesUrls(galleryJson);

            ArrayList<String> travelsArray = extractArray(travelsJson);
            ArrayList<String> foodsArray = extractArray(foodsJson);
            ArrayList<String> sportsArray = extractArray(sportsJson);
            ArrayList<String> hobbiesArray = extractArray(hobbiesJson);

            ArrayList<String> likeArray = extractArray(likeJson);
            ArrayList<String> dislikeArray = extractArray(dislikeJson);
            ArrayList<String> languagesArray = extractArray(languagesJson);
            ArrayList<String> instagramGallery = extractArray(instagramJson);

            int totalInterestsSize = travelsArray.size() + foodsArray.size() + sportsArray.size() + hobbiesArray.size();

            User user = new User();

            user.setUserId(uid);
            user.setPaid(isPaid);
            user.setInstagramVerified(instagramVerified);
            user.setName(name);
            user.setHomeTown(homeTown);
            user.setCity(city);
            user.setCountry(country);
            user.setGender(gender);
            user.setUserStatus(userStatus);
            user.setBirthdayDate(DateUtils.getAge(birthdayDate));
            user.setImagesUrls(ArrayUtils.convertArrayToString(imagesUrlsArray));
            user.setLastTimeOnline(lastTimeOnline);
            user.setUniversity(university);
            user.setAboutMe(aboutMe);
            user.setTravelsArray(ArrayUtils.convertArrayToString(travelsArray));
            user.setFoodsArray(ArrayUtils.convertArrayToString(foodsArray));
            user.setHobbiesArray(ArrayUtils.convertArrayToString(hobbiesArray));
            user.setSportsArray(ArrayUtils.convertArrayToString(sportsArray));
            user.setTotalInterestsSize(totalInterestsSize);
            user.setAlcohol(alcohol);
            user.setSmoke(smoke);
            user.setChild(children);
            user.setRelationship(status);
            user.setIntent(intent);
            user.setHeight(height);
            user.setHairColor(hairColor);
            user.setEyesColor(eyesColor);
            user.setLikeArray(ArrayUtils.convertArrayToString(likeArray));
            user.setDislikeArray(ArrayUtils.convertArrayToString(dislikeArray));
            user.setLanguagesArray(ArrayUtils.convertArrayToString(languagesArray));
            user.setViewDate(viewDate);
            user.setFacebookVerified(facebookVerified);
            user.setProfileImage(thumbnail);

            // Same conversion as in getLikedUsersModels: "2499" gives 2.499 and then "2".
            if (!distance.isEmpty()) {
                user.setDistance(String.valueOf(Math.round(Float.parseFloat(distance)/1000)));
            }

            user.setInstagramGallery(instagramGallery);
            user.setMatch(Integer.parseInt(match.isEmpty() ? "0" : match));
            user.setLiked(Boolean.parseBoolean(isLiked.isEmpty() ? "false" : isLiked));
            user.setCanMessage(iCanWrite);

            usersList.add(user);
            userAccount.addUser(user);

            user.saveUser();

        }

        return usersList;

    }

    // endregion

    // region Events

    public static List<EventItem> parseEvents(String response) throws JSONException {
        // Builds EventItems from the required "events" array, in array order. Each event needs a
        // location object and an id, while the other text fields default to "" and isLiked
        // defaults to false. Nothing is saved to the database here.
        JSONObject eventsJson = new JSONObject(response);
        JSONArray eventsJsonArray = eventsJson.getJSONArray("events");

        List<EventItem> items = new ArrayList<>();

        for (int i = 0; i < eventsJsonArray.length(); i++) {
            JSONObject json = eventsJsonArray.getJSONObject(i);
            JSONObject locationJson = json.getJSONObject("location");
            // extractLocation returns null rather than throwing when coordinates is missing, so
            // such an event is kept without a location.
            JSONArray coordinates = extractLocation(locationJson);
            // id uses getString, so an event without one throws JSONException and ends the whole
            // parse.
            String id = json.getString("id");

            // The location's "name" becomes the street, while the event's own "name" becomes its
            // title below.
            String street = extractValue("name", locationJson);
            String country = extractValue("country", locationJson);
            String city = extractValue("city", locationJson);
            // startTime and endTime are passed on as text; setDate receives the start and
            // setEndDate the end.
            String startDate = extractValue("startTime", json);
            String endDate = extractValue("endTime", json);
            String title = extractValue("name", json);
            String description = extractValue("description", json);
            String coverPictureUrl = extractValue("coverPicture", json);
            boolean isLiked = extractBoolValue("isLiked", json);

            EventItem item = new EventItem();
            item.setId(id);
            item.setStreet(street);
            item.setCountry(country);
            item.setCity(city);
            item.setDate(startDate);
            item.setName(title);
            item.setDescription(description);
            item.setImageUrl(coverPictureUrl);
            item.setLiked(isLiked);
            item.setEndDate(endDate);

            // location array: [longitude, latitude]
            if (coordinates != null) {
                // The order is swapped for LatLng: coordinates [13.4, 52.5] give LatLng(52.5,
                // 13.4). An array with fewer than two entries makes getDouble throw JSONException,
                // which ends the whole parse.
                double lng = coordinates.getDouble(0);
                double lat = coordinates.getDouble(1);

                item.setLocation(new LatLng(lat, lng));
            }
            // add item to items
            items.add(item);
        }

        return items;
    }

    /**
     * Returns the "coordinates" array of a location object, or null when the key is missing or
     * does not hold an array; the exception is printed, not rethrown.
     */
    public static JSONArray extractLocation(JSONObject object) {
        JSONArray array = null;
        try {
            array = object.getJSONArray("coordinates");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }


    // endregion

    // region Base data

    public static ArrayList<BaseDataItem> parseBaseData(String response, String type) throws JSONException {
        // type names both the object read from the response and the type value stored with each
        // item.
        JSONObject jsonRespObject = new JSONObject(response);
        JSONObject jsonObject = jsonRespObject.getJSONObject(type);

        // Each key/value pair of that object becomes one BaseDataItem, in the order keys() yields
        // them; an empty object gives an empty list.
        Iterator<String> keys = jsonObject.keys();
        ArrayList<BaseDataItem> itemList = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // String.valueOf turns any value into text: a number 3 becomes "3", and a nested
                // object becomes its JSON text.
                String value = String.valueOf(jsonObject.get(key));

                BaseDataItem item = new BaseDataItem();
                item.setParamName(key);
                item.setParamValue(value);
                item.setType(type);
                // Rows are matched on the pair of key and type, so the same key under two types
                // gives two rows. Each write happens on the calling thread before the item is
                // added to the list.
                item.saveOrUpdate("paramname = ? AND type = ?", key, type);
                itemList.add(item);

            } catch (JSONException e) {
                // Something went wrong!
            }
        }

        return itemList;
    }

    /**
     * Same per-key saving as parseBaseData, but it reads interests.<type>, so both "interests" and
     * the type entry inside it are required.
     */
    public static ArrayList<BaseDataItem> parseBaseInterests(String response, String type) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONObject interestsJson = jsonObject.getJSONObject("interests");
        JSONObject typeJson = interestsJson.getJSONObject(type);

        Iterator<String> keys = typeJson.keys();
        ArrayList<BaseDataItem> listItem = new ArrayList<>();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // As in parseBaseData, a nested value is stored as its JSON text.
                String value = String.valueOf(typeJson.get(key));

                BaseDataItem item = new BaseDataItem();
                item.setParamName(key);
                item.setParamValue(value);
                item.setType(type);

                // As in parseBaseData, a repeated call updates the same rows instead of adding
                // duplicates.
                item.saveOrUpdate("paramname = ? AND type = ?", key, type);
                listItem.add(item);

            } catch (JSONException e) {
                // Something went wrong!
            }
        }

        // Runs once per call, after every key of this type has been written.
        BaseDataHolder.getInstance().loadInterests();

        return listItem;
    }

    //endregion

    // region Additional methods

    // extract data static methods
    public static String extractValue(String key, JSONObject object) {
        // Lenient string read. The key test is a text search in the serialized object; when
        // getString then fails, the exception is printed and "" is returned. The outer catch of
        // Throwable also returns "" when object itself is null, because toString then throws.
        String value = "";
        try {
            if (object.toString().contains(key)) {
                try {
                    value = object.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                value = "";
            }
        } catch (Throwable t) {
        }
        // The result is never null, which is why callers can call isEmpty on it directly.
        return value;
    }

    public static String extractPreferencesValue(String key, JSONObject object) {
        // Uses has and isNull instead of a text search, so a missing key or a JSON null both give
        // null, and callers pass that null on unchanged.
        String value = null;
        try {
            if (object.has(key) && !object.isNull(key)) {
                try {
                    value = object.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                value = null;
            }
        } catch (Throwable t) {
        }
        return value;
    }

    public static boolean extractBoolValue(String key, JSONObject object) {
        // Same text test as extractValue, with false as the result for a missing key, a failed
        // getBoolean or a null object.
        boolean value = false;
        try {
            if (object.toString().contains(key)) {
                try {
                    value = object.getBoolean(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                value = false;
            }
        } catch (Throwable t) {
        }
        return value;
    }

    // like extractBoolValue, but defaults to true
    public static boolean extractBoolPreferencesValue(String key, JSONObject object) {
        // Used for iCanWrite, so an entry without that key ends up with setCanMessage(true). A key
        // whose value cannot be read as a boolean also leaves true, since the catch keeps the
        // initial value.
        boolean value = true;
        try {
            if (object.toString().contains(key)) {
                try {
                    value = object.getBoolean(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                value = true;
            }
        } catch (Throwable t) {
        }
        return value;
    }

    /**
     * A null array gives an empty list, never null, so callers can call size() on the result
     * directly.
     */
    public static ArrayList<String> extractArray(JSONArray jsonArray) throws JSONException {

        ArrayList<String> arrayList = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Elements are read with getString in index order, so the list keeps the JSON
                // array's order.
                arrayList.add(jsonArray.getString(i));
            }
        }

        return arrayList;
    }

    /**
     * Collects values only and drops the keys; saveImagesInDb reads the same gallery object and
     * keeps each key as the image id.
     */
    private static ArrayList<String> getImagesUrls(JSONObject jsonObject) throws JSONException {
        ArrayList<String> imagesUrls = new ArrayList<>();
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // The key comes from keys(), so get normally succeeds; any JSONException skips
                    // just that entry.
                    String value = String.valueOf(jsonObject.get(key));
                    imagesUrls.add(value);
                } catch (JSONException e) {
                }
            }
        }

        return imagesUrls;
    }

    /**
     * Writes one PhotoItem per gallery entry. Each key must parse as an int, because it becomes
     * both the id and the imageId.
     */
    private static void saveImagesInDb(JSONObject jsonObject) {
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = String.valueOf(jsonObject.get(key));
                    PhotoItem item = new PhotoItem();
                    // Example: key "42" gives id 42, imageId 42 and a row matched by imageid =
                    // "42". A key such as "a1" throws NumberFormatException, which the
                    // JSONException catch does not stop, so it leaves this method.
                    item.setId(Integer.parseInt(key));
                    item.setImageId(Integer.parseInt(key));
                    item.setUrl(value);
                    // Matching on imageid means a gallery seen again updates its existing rows
                    // rather than adding new ones.
                    item.saveOrUpdate("imageid = ?", key);

                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Reads the required "data" array. Every element must hold id and
     * images.fixed_width_downsampled.url, or getJSONObject or getString throws and no list is
     * returned.
     */
    public static List<GifItem> parseGifItems(String response) throws JSONException {
        List<GifItem> items = new ArrayList<>();

        JSONObject object = new JSONObject(response);
        JSONArray jsonArray = object.getJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            String id = jsonArray.getJSONObject(i).getString("id");
            // Only the URL of the fixed_width_downsampled rendition is kept, and the item is not
            // saved to the database here, unlike most parsers in this class.
            String url = jsonArray.getJSONObject(i).getJSONObject("images").getJSONObject("fixed_width_downsampled").getString("url");
            GifItem item = new GifItem();
            item.setUrl(url);
            item.setGifId(id);
            items.add(item);
        }

        // Items keep the order of the "data" array; an empty array gives an empty list.
        return items;
    }

    // endregion
}
