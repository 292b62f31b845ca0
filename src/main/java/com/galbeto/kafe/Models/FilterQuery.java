/*
 * Holds a search filter as a LitePal record and turns it into a URL query string. Scalar filters
 * are kept as strings with defaults such as ages 18 to 100 and heights 0 to 250. Each multi-choice
 * filter is kept as one string and converted to and from a List by ArrayUtils on every get and
 * set. saveQuery builds the string from the current fields, stores it in searchQ, saves the record
 * into the row whose queryid is 1, and passes both the string and this instance to the UserAccount
 * singleton. Setters change fields only; nothing reaches the database or UserAccount until
 * saveQuery runs.
 */
package com.galbeto.kafe.Models;

import android.net.Uri;

import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Utils.BitmapUtils.ArrayUtils;

import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * Extending DataSupport maps the instance fields to table columns, and the saveOrUpdate call in
 * setupSearchQuery writes them.
 */
public class FilterQuery extends DataSupport {

    /**
     * Starts at 1, the same value setupSearchQuery matches in its saveOrUpdate condition, so a
     * fresh instance writes to the same row that later saves update.
     */
    private String queryId = "1";
    /**
     * Null until it is set. setupSearchQuery fills it from the current user while it is still
     * null, so every built query starts with a gender parameter.
     */
    private String seeking;
    @Column(defaultValue = "18")
    private String startAge = "18";
    @Column(defaultValue = "100")
    private String endAge = "100";
    @Column(defaultValue = "")
    private String statusList = "";
    @Column(defaultValue = "200000")
    private String distance = "200000";
    @Column(defaultValue = "")
    private String name = "";
    @Column(defaultValue = "")
    private String homeTown = "";
    @Column(defaultValue = "")
    private String location = "";
    @Column(defaultValue = "")
    private String university = "";
    /**
     * An empty string and 0 both mean no income filter, and setupSearchQuery leaves the income
     * parameter out in either case.
     */
    @Column(defaultValue = "0")
    private String income = "";

    /**
     * Holds the last string built by setupSearchQuery. It stays null on a new instance until
     * saveQuery runs.
     */
    private String searchQ;
    /**
     * Each list filter is a single string made by ArrayUtils.convertArrayToString and parsed again
     * on every getter call. Edits to a returned list never reach the field, so a changed list must
     * be passed back through its setter to be kept.
     */
    @Column(defaultValue = "")
    private String intentList = "";
    @Column(defaultValue = "")
    private String hairList = "";
    @Column(defaultValue = "")
    private String eyesList = "";
    /**
     * getStartHeight turns a stored 100, the column default, into 0. A row saved with that default
     * and a fresh instance therefore both send startHeight=0.
     */
    @Column(defaultValue = "100")
    private String startHeight = "0";
    @Column(defaultValue = "250")
    private String endHeight = "250";
    @Column(defaultValue = "")
    private String sportList = "";
    @Column(defaultValue = "")
    private String hobbyList = "";
    @Column(defaultValue = "")
    private String travelList = "";
    @Column(defaultValue = "")
    private String foodList = "";

    public String getSeeking() {
        return seeking;
    }

    public void setSeeking(String seeking) {
        this.seeking = seeking;
    }

    public String getStartAge() {
        return startAge;
    }

    public void setStartAge(String startAge) {
        this.startAge = startAge;
    }

    public String getEndAge() {
        return endAge;
    }

    public void setEndAge(String endAge) {
        this.endAge = endAge;
    }

    public List<String> getStatusList() {
        return ArrayUtils.convertStringToArray(statusList);
    }

    /**
     * The list is serialised into a String at once, so changes made later to the passed list are
     * not stored.
     */
    public void setStatusList(List<String> statusList) {
        this.statusList = ArrayUtils.convertArrayToString(statusList);
    }

    public List<String> getIntentList() {
        return ArrayUtils.convertStringToArray(intentList);
    }

    public void setIntentList(List<String> intentList) {
        this.intentList = ArrayUtils.convertArrayToString(intentList);
    }

    public List<String> getHairList() {
        return ArrayUtils.convertStringToArray(hairList);
    }

    public void setHairList(List<String> hairList) {
        this.hairList = ArrayUtils.convertArrayToString(hairList);
    }

    public List<String> getEyesList() {
        return ArrayUtils.convertStringToArray(eyesList);
    }

    public void setEyesList(List<String> eyesList) {
        this.eyesList = ArrayUtils.convertArrayToString(eyesList);
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSearchQ() {
        return searchQ;
    }

    public void setSearchQ(String searchQ) {
        this.searchQ = searchQ;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHomeTown() {
        return homeTown;
    }

    public void setHomeTown(String homeTown) {
        this.homeTown = homeTown;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUniversity() {
        return university;
    }

    public void setUniversity(String university) {
        this.university = university;
    }

    /**
     * A value of 100 is rewritten to 0 in the field itself as well as in the returned value.
     * Integer.valueOf throws NumberFormatException if the field is null or not a number, and this
     * getter runs on every query build.
     */
    public String getStartHeight() {
        if (Integer.valueOf(startHeight) == 100) {
            startHeight = "0";
        }
        return startHeight;
    }

    public void setStartHeight(String startHeight) {
        this.startHeight = startHeight;
    }

    public String getEndHeight() {
        return endHeight;
    }

    public void setEndHeight(String endHeight) {
        this.endHeight = endHeight;
    }


    public List<String> getFoodList() {
        return ArrayUtils.convertStringToArray(foodList);
    }

    public void setFoodList(List<String> foodList) {
        this.foodList = ArrayUtils.convertArrayToString(foodList);
    }

    public List<String> getHobbyList() {
        return ArrayUtils.convertStringToArray(hobbyList);
    }

    public void setHobbyList(List<String> hobbyList) {
        this.hobbyList = ArrayUtils.convertArrayToString(hobbyList);
    }

    public List<String> getSportList() {
        return ArrayUtils.convertStringToArray(sportList);
    }

    public void setSportList(List<String> sportList) {
        this.sportList = ArrayUtils.convertArrayToString(sportList);
    }

    public List<String> getTravelList() {
        return ArrayUtils.convertStringToArray(travelList);
    }

    public void setTravelList(List<String> travelList) {
        this.travelList = ArrayUtils.convertArrayToString(travelList);
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    /**
     * This is the only entry point to setupSearchQuery. It does its database work on the calling
     * thread and replaces the search string and filter held by UserAccount.
     */
    public void saveQuery() {
        setupSearchQuery();
    }

    /**
     * When seeking is null, UserAccount must already have a current user, because
     * getCurrentUser().getSeeking() is called on it.
     */
    private void setupSearchQuery() {
        if (seeking == null)
            setSeeking(UserAccount.getInstance().getCurrentUser().getSeeking());

        // The gender, startAge and endAge pieces have no leading ampersand; the final
        // concatenation adds one before each.
        final String gender = seeking != null ? "gender=" + seeking :
                "gender=" + UserAccount.getInstance().getCurrentUser().getSeeking();

        // The age bounds are always sent, exactly as stored, with no range check and no encoding.
        final String startAge = "startAge=" + getStartAge();
        final String endAge = "endAge=" + getEndAge();

        // The fields are read through this. because the locals here shadow them. Text filters are
        // added only when non-empty, encoded as typed, and location goes out under the key city.
        final String name = !this.name.isEmpty() ? "&name=" + Uri.encode(getName()) : "";
        final String homeTown = !this.homeTown.isEmpty() ? "&homeTown=" + Uri.encode(getHomeTown()) : "";
        final String university = !this.university.isEmpty() ? "&university=" + Uri.encode(getUniversity()) : "";
        final String location = !this.location.isEmpty() ? "&city=" + Uri.encode(getLocation()) : "";
        // Income is sent only when it is neither empty nor 0, and its value is not passed through
        // Uri.encode.
        final String income = !this.income.isEmpty() && !this.income.equals("0") ? "&income=" + getIncome() : "";

        // Each getter parses its stored string, so these lists are read once for each build.
        List<String> statuses = getStatusList();
        List<String> intentList = getIntentList();
        List<String> eyesList = getEyesList();
        List<String> hairList = getHairList();
        List<String> foodList = getFoodList();
        List<String> travelList = getTravelList();
        List<String> hobbyList = getHobbyList();
        List<String> sportList = getSportList();

        StringBuilder urlStatus = new StringBuilder("");
        StringBuilder urlIntent = new StringBuilder("");
        StringBuilder urlEyes = new StringBuilder("");
        StringBuilder urlHair = new StringBuilder("");
        StringBuilder urlFood = new StringBuilder("");
        StringBuilder urlSport = new StringBuilder("");
        StringBuilder urlTravel = new StringBuilder("");
        StringBuilder urlHobby = new StringBuilder("");
        // The height bounds are always included, even at their defaults, unlike the text and list
        // filters.
        String startHeightUrl = "&startHeight=" + getStartHeight();
        String endHeightUrl = "&endHeight=" + getEndHeight();

        // Each non-empty element adds one repeated key with a [] suffix, and empty elements are
        // skipped. For example, statuses [a, "", b] give &status[]=a&status[]=b. Values are
        // appended as stored.
        for (int i = 0; i < statuses.size(); i++) {
            if (!statuses.get(i).isEmpty())
                urlStatus.append("&status[]=" + statuses.get(i));
        }

        for (int i = 0; i < intentList.size(); i++) {
            if (!intentList.get(i).isEmpty())
                urlIntent.append("&intent[]=" + intentList.get(i));
        }

        for (int i = 0; i < eyesList.size(); i++) {
            if (!eyesList.get(i).isEmpty())
                urlEyes.append("&eyesColor[]=" + eyesList.get(i));
        }

        for (int i = 0; i < hairList.size(); i++) {
            if (!hairList.get(i).isEmpty())
                urlHair.append("&hairColor[]=" + hairList.get(i));
        }

        // The key names differ from the field names: food, travels, hobbies and sport.
        for (int i = 0; i < foodList.size(); i++) {
            if (!foodList.get(i).isEmpty())
                urlFood.append("&food[]=" + foodList.get(i));
        }

        for (int i = 0; i < travelList.size(); i++) {
            if (!travelList.get(i).isEmpty())
                urlTravel.append("&travels[]=" + travelList.get(i));
        }

        for (int i = 0; i < hobbyList.size(); i++) {
            if (!hobbyList.get(i).isEmpty())
                urlHobby.append("&hobbies[]=" + hobbyList.get(i));
        }

        for (int i = 0; i < sportList.size(); i++) {
            if (!sportList.get(i).isEmpty())
                urlSport.append("&sport[]=" + sportList.get(i));
        }

        // A part stays empty when its list is empty and also when every element of the list is
        // empty.
        String urlStatusCombine = statuses.size() > 0 ? urlStatus.toString() : "";
        String urlIntentCombine = intentList.size() > 0 ? urlIntent.toString() : "";
        String urlHairCombine = hairList.size() > 0 ? urlHair.toString() : "";
        String urlEyesCombine = eyesList.size() > 0 ? urlEyes.toString() : "";
        String urlFoodCombine = foodList.size() > 0 ? urlFood.toString() : "";
        String urlTravelCombine = travelList.size() > 0 ? urlTravel.toString() : "";
        String urlHobbyCombine = hobbyList.size() > 0 ? urlHobby.toString() : "";
        String urlSportCombine = sportList.size() > 0 ? urlSport.toString() : "";

        // The parameters appear in this fixed order, after status and before income. Filters that
        // are left out add nothing, so no stray ampersands appear.
        String urls = name + homeTown + university + urlIntentCombine + urlHairCombine + urlEyesCombine + location
                + startHeightUrl + endHeightUrl + urlFoodCombine + urlTravelCombine + urlSportCombine + urlHobbyCombine + income;

        // Worked example with seeking F, default ages and heights, statuses [a] and all other
        // filters empty: &gender=F&startAge=18&endAge=100&status[]=a&startHeight=0&endHeight=250.
        // The result always begins with an ampersand.
        String search = "&" + gender + "&" + startAge + "&" + endAge + urlStatusCombine;
        search += urls;
        setSearchQ(search);
        // LitePal updates the rows whose queryid column is 1, or inserts this object when no row
        // matches.
        this.saveOrUpdate("queryid = ?", "1");

        // UserAccount receives the string and this same instance, so later setter calls on this
        // object affect what it holds as the filter.
        UserAccount.getInstance().setSearchQuery(search);
        UserAccount.getInstance().setFilterQuery(this);
    }
}
