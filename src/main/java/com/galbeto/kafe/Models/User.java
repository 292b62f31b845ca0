/*
 * Describes one user profile as a LitePal record that is saved to the local database by its
 * userId. Most attributes are plain strings or flags with direct getters and setters. The image,
 * travel, sport, hobby, food, like, dislike and language values are each stored as a single
 * string: the setter takes the raw string and the getter parses it into a List through ArrayUtils
 * on every read. saveUser writes on the calling thread and saveUserAsync writes in the background;
 * both update rows with a matching userid or insert a new one. getRole is the only getter that
 * changes its value, turning a null role into an empty string.
 */
package com.galbeto.kafe.Models;

import com.galbeto.kafe.Utils.BitmapUtils.ArrayUtils;

import java.io.File;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.SaveCallback;

/**
 * The instance fields become table columns through DataSupport, and the saveOrUpdate calls below
 * persist them.
 */
public class User extends DataSupport {

    public final static String PREMIUM_USER = "premium";
    private String name;
    private String email;
    /**
     * Unlike the other list values, this one is held directly as a List with no ArrayUtils
     * conversion, and its getter and setter pass the same reference through.
     */
    private List<String> instagramGallery;
    private String gender;
    private String profileImage;
    private String seeking;
    /**
     * This is the key for saveUser and saveUserAsync, which both match rows on userid. It must be
     * set before saving so that the existing row is updated.
     */
    private String userId;
    private String city;
    private String university;
    private String homeTown;
    private String country;
    private String birthdayDate;
    private String originBirthdayDate;
    private File tempImageUrl;
    /**
     * This holds the ArrayUtils string form. setImagesUrls stores the string as given, and
     * getImagesUrls returns the parsed list.
     */
    private String imagesUrls;
    private String aboutMe;
    private long id; //ID In the Database
    private String likeDate;
    private String viewDate;
    /**
     * match and totalInterestsSize start at 0 and change only through their setters.
     */
    private int match = 0;
    private int totalInterestsSize = 0;
    private String distance;
    /**
     * These seven fields follow the imagesUrls pattern: the setter stores the raw string and the
     * getter parses it on each call. A list edited by a caller has to be turned back into that
     * string form before it is set again.
     */
    private String travelsArray;
    private String sportsArray;
    private String hobbiesArray;
    private String foodsArray;
    private String likeArray;
    private String dislikeArray;
    private String languagesArray;
    /**
     * All boolean flags start false except canMessage, which starts true. liked, isFree and online
     * get the Java default of false.
     */
    private boolean instagramVerified = false;
    private boolean facebookVerified = false;
    private boolean liked;
    private boolean selected = false;
    /**
     * Rows saved without this flag read back as not shown because of the column default.
     */
    @Column(defaultValue = "false")
    private boolean isShown;
    private boolean isPaid = false;
    /**
     * These preference values are plain strings with no checks. Their getters and setters keep the
     * m prefix, as in getmPrefGender.
     */
    private String mPrefGender;
    private String mPrefIntent;
    private String mPrefStartAge;
    private String mPrefEndAge;
    private String mPrefStartHeight;
    private String mPrefEndHeight;
    private String lastTimeOnline;
    private boolean canMessage = true;
    private String smoke;
    private String alcohol;
    private String child;
    private String relationship;
    private String intent;
    private String height;
    private String eyesColor;
    private String hairColor;
    private String income;
    private String role;
    private String status;
    private String userStatus;
    private boolean isFree;
    private boolean online;
    /**
     * This is a boxed Boolean, so it stays null until it is set.
     */
    private Boolean newUser;
    /**
     * As with isShown, the column default makes an unset flag read back as false.
     */
    @Column(defaultValue = "false")
    private boolean isBlocked;
    private boolean isRecentlyCreated;

    public User() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * This can return null. A caller that unboxes the value to boolean must check for null first,
     * or a NullPointerException is thrown.
     */
    public Boolean getNewUser() {
        return newUser;
    }

    public void setNewUser(Boolean newUser) {
        this.newUser = newUser;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public void setBirthdayDate(String birthdayDate) {
        this.birthdayDate = birthdayDate;
    }

    /**
     * The stored string is parsed again on every call, so what comes back, including for a null
     * field, is decided entirely by ArrayUtils.convertStringToArray.
     */
    public List<String> getImagesUrls() {
        return ArrayUtils.convertStringToArray(imagesUrls);
    }

    /**
     * This takes the already encoded string rather than a List, unlike the matching FilterQuery
     * setters.
     */
    public void setImagesUrls(String imagesUrls) {
        this.imagesUrls = imagesUrls;
    }

    public String getHomeTown() {
        return homeTown;
    }

    public void setHomeTown(String homeTown) {
        this.homeTown = homeTown;
    }

    public String getLastTimeOnline() {
        return lastTimeOnline;
    }

    public void setLastTimeOnline(String lastTimeOnline) {
        this.lastTimeOnline = lastTimeOnline;
    }

    public String getUniversity() {
        return university;
    }

    public void setUniversity(String university) {
        this.university = university;
    }

    public String getAboutMe() {
        return aboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public List<String> getTravelsArray() {
        return ArrayUtils.convertStringToArray(travelsArray);
    }

    public void setTravelsArray(String travelsArray) {
        this.travelsArray = travelsArray;
    }

    public List<String> getSportsArray() {
        return ArrayUtils.convertStringToArray(sportsArray);
    }

    public void setSportsArray(String sportsArray) {
        this.sportsArray = sportsArray;
    }

    public List<String> getHobbiesArray() {
        return ArrayUtils.convertStringToArray(hobbiesArray);
    }

    public void setHobbiesArray(String hobbiesArray) {
        this.hobbiesArray = hobbiesArray;
    }

    public List<String> getFoodsArray() {
        return ArrayUtils.convertStringToArray(foodsArray);
    }

    public void setFoodsArray(String foodsArray) {
        this.foodsArray = foodsArray;
    }

    public int getTotalInterestsSize() {
        return totalInterestsSize;
    }

    public void setTotalInterestsSize(int totalInterestsSize) {
        this.totalInterestsSize = totalInterestsSize;
    }

    public String getSmoke() {
        return smoke;
    }

    public void setSmoke(String smoke) {
        this.smoke = smoke;
    }

    public String getAlcohol() {
        return alcohol;
    }

    public void setAlcohol(String alcohol) {
        this.alcohol = alcohol;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getEyesColor() {
        return eyesColor;
    }

    public void setEyesColor(String eyesColor) {
        this.eyesColor = eyesColor;
    }

    public String getHairColor() {
        return hairColor;
    }

    public void setHairColor(String hairColor) {
        this.hairColor = hairColor;
    }

    /**
     * Like the other array getters, this returns a parsed copy, and edits to it are not written
     * back to likeArray.
     */
    public List<String> getLikeArray() {
        return ArrayUtils.convertStringToArray(likeArray);
    }

    public void setLikeArray(String likeArray) {
        this.likeArray = likeArray;
    }

    public List<String> getDislikeArray() {
        return ArrayUtils.convertStringToArray(dislikeArray);
    }

    public void setDislikeArray(String dislikeArray) {
        this.dislikeArray = dislikeArray;
    }

    public List<String> getLanguagesArray() {
        return ArrayUtils.convertStringToArray(languagesArray);
    }

    public void setLanguagesArray(String languagesArray) {
        this.languagesArray = languagesArray;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getLikeDate() {
        return likeDate;
    }

    public void setLikeDate(String likeDate) {
        this.likeDate = likeDate;
    }

    public String getSeeking() {
        return seeking;
    }

    public void setSeeking(String seeking) {
        this.seeking = seeking;
    }

    public File getTempImageUrl() {
        return tempImageUrl;
    }

    public void setTempImageUrl(File file) {
        this.tempImageUrl = file;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMatch() {
        return match;
    }

    public void setMatch(int match) {
        this.match = match;
    }

    public String getViewDate() {
        return viewDate;
    }

    public void setViewDate(String viewDate) {
        this.viewDate = viewDate;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * This returns the stored list itself, so a caller that changes it changes this user's
     * gallery.
     */
    public List<String> getInstagramGallery() {
        return instagramGallery;
    }

    public void setInstagramGallery(List<String> instagramGallery) {
        this.instagramGallery = instagramGallery;
    }

    public boolean isInstagramVerified() {
        return instagramVerified;
    }

    public void setInstagramVerified(boolean instagramVerified) {
        this.instagramVerified = instagramVerified;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    /**
     * Runs on the calling thread. LitePal updates every row whose userid equals userId, or inserts
     * this object when none matches.
     */
    public void saveUser() {
        this.saveOrUpdate("userid = ?", userId);
    }

    /**
     * Returns before the write finishes. The callback ignores the success flag, so neither
     * completion nor failure reaches the caller.
     */
    public void saveUserAsync() {
        this.saveOrUpdateAsync("userid = ?", userId).listen(new SaveCallback() {
            @Override
            public void onFinish(boolean success) {

            }
        });
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setShown(boolean shown) {
        isShown = shown;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    /**
     * Never returns null, because a null role becomes an empty string. Callers can therefore call
     * equals on the result or compare it with PREMIUM_USER directly.
     */
    public String getRole() {
        return role == null ? "" : role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getOriginBirthdayDate() {
        return originBirthdayDate;
    }

    public void setOriginBirthdayDate(String originBirthdayDate) {
        this.originBirthdayDate = originBirthdayDate;
    }

    public boolean isFacebookVerified() {
        return facebookVerified;
    }

    public void setFacebookVerified(boolean facebookVerified) {
        this.facebookVerified = facebookVerified;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    /**
     * These preference accessors only store and return values, with no defaults or parsing.
     */
    public String getmPrefGender() {
        return mPrefGender;
    }

    public void setmPrefGender(String mPrefGender) {
        this.mPrefGender = mPrefGender;
    }

    public String getmPrefIntent() {
        return mPrefIntent;
    }

    public void setmPrefIntent(String mPrefIntent) {
        this.mPrefIntent = mPrefIntent;
    }

    public String getmPrefStartAge() {
        return mPrefStartAge;
    }

    public void setmPrefStartAge(String mPrefStartAge) {
        this.mPrefStartAge = mPrefStartAge;
    }

    public String getmPrefEndAge() {
        return mPrefEndAge;
    }

    public void setmPrefEndAge(String mPrefEndAge) {
        this.mPrefEndAge = mPrefEndAge;
    }

    public String getmPrefStartHeight() {
        return mPrefStartHeight;
    }

    public void setmPrefStartHeight(String mPrefStartHeight) {
        this.mPrefStartHeight = mPrefStartHeight;
    }

    public String getmPrefEndHeight() {
        return mPrefEndHeight;
    }

    public void setmPrefEndHeight(String mPrefEndHeight) {
        this.mPrefEndHeight = mPrefEndHeight;
    }

    public boolean isCanMessage() {
        return canMessage;
    }

    public void setCanMessage(boolean canMessage) {
        this.canMessage = canMessage;
    }

    public boolean isRecentlyCreated() {
        return isRecentlyCreated;
    }

    public void setRecentlyCreated(boolean recentlyCreated) {
        isRecentlyCreated = recentlyCreated;
    }
}
