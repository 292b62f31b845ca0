/*
 * Reads lookup lists of BaseDataItem rows from the LitePal database, each picked by its type
 * column, and keeps the four interest lists in a map on a lazily made singleton. Every list getter
 * runs a fresh query on each call and writes the result into its field, so a list given to a
 * setter is replaced by the next get of that kind. The interest map is filled in the constructor
 * and again only when loadInterests is called, and it stays empty while UserAccount has no access
 * token. The static lookups query the database directly and don't use the singleton.
 */
package com.galbeto.kafe.Helpers;

import com.galbeto.kafe.Models.BaseDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class BaseDataHolder {
    private static BaseDataHolder ourInstance;
    private List<BaseDataItem> languages;
    private List<BaseDataItem> status;
    private List<BaseDataItem> subjects;
    private List<BaseDataItem> smoke;
    private List<BaseDataItem> alcohol;
    private List<BaseDataItem> eyeColors;
    private List<BaseDataItem> hairColors;
    private List<BaseDataItem> gender;
    private List<BaseDataItem> seeking;
    private List<BaseDataItem> intent;
    private List<BaseDataItem> children;
    private Map<String, List<BaseDataItem>> interests;

    private BaseDataHolder() {
        loadInterests();
    }

    /**
     * The first call builds the holder and its interest map, so the access-token check in
     * loadInterests runs at that moment.
     */
    public static BaseDataHolder getInstance() {
        if (ourInstance == null) {
            ourInstance = new BaseDataHolder();
        }
        return ourInstance;
    }

    public List<BaseDataItem> getLanguages() {
        // The type is matched with SQL LIKE, which in SQLite ignores ASCII case and treats % and _
        // as wildcards; plain names like this one match as written.
        languages = DataSupport.where("type like ?", "languages").find(BaseDataItem.class);

        return languages;
    }

    public void setLanguages(ArrayList<BaseDataItem> languages) {
        this.languages = languages;
    }

    public List<BaseDataItem> getStatus() {
        status = DataSupport.where("type like ?", "status").find(BaseDataItem.class);

        return status;
    }

    public void setStatus(ArrayList<BaseDataItem> status) {
        this.status = status;
    }

    public List<BaseDataItem> getSubjects() {
        subjects = DataSupport.where("type like ?", "subjects").find(BaseDataItem.class);
        return subjects;
    }

    public void setSubjects(ArrayList<BaseDataItem> subjects) {
        this.subjects = subjects;
    }

    public List<BaseDataItem> getSmoke() {
        smoke = DataSupport.where("type like ?", "smoke").find(BaseDataItem.class);

        return smoke;
    }

    public void setSmoke(ArrayList<BaseDataItem> smoke) {
        this.smoke = smoke;
    }

    public List<BaseDataItem> getAlcohol() {
        alcohol = DataSupport.where("type like ?", "alcohol").find(BaseDataItem.class);

        return alcohol;
    }

    public void setAlcohol(ArrayList<BaseDataItem> alcohol) {
        this.alcohol = alcohol;
    }

    public List<BaseDataItem> getHairColors() {
        hairColors = DataSupport.where("type like ?", "hairColors").find(BaseDataItem.class);

        return hairColors;
    }

    public void setHairColors(ArrayList<BaseDataItem> hairColors) {
        this.hairColors = hairColors;
    }

    public List<BaseDataItem> getEyeColors() {
        eyeColors = DataSupport.where("type like ?", "eyeColors").find(BaseDataItem.class);

        return eyeColors;
    }

    public void setEyeColors(ArrayList<BaseDataItem> eyeColors) {
        this.eyeColors = eyeColors;
    }

    public List<BaseDataItem> getGender() {
        gender = DataSupport.where("type like ?", "gender").find(BaseDataItem.class);

        return gender;
    }

    public void setGender(ArrayList<BaseDataItem> gender) {
        this.gender = gender;
    }

    public List<BaseDataItem> getSeeking() {
        seeking = DataSupport.where("type like ?", "seeking").find(BaseDataItem.class);

        return seeking;
    }

    public void setSeeking(ArrayList<BaseDataItem> seeking) {
        this.seeking = seeking;
    }

    public List<BaseDataItem> getIntent() {
        intent = DataSupport.where("type like ?", "intent").find(BaseDataItem.class);

        return intent;
    }

    public void setIntent(ArrayList<BaseDataItem> intent) {
        this.intent = intent;
    }

    public List<BaseDataItem> getChildren() {
        children = DataSupport.where("type like ?", "children").find(BaseDataItem.class);

        return children;
    }

    public void setChildren(ArrayList<BaseDataItem> children) {
        this.children = children;
    }

    /**
     * The ArrayList overload is the more specific one, so a call with an ArrayList goes there;
     * both store the list the same way.
     */
    public void setSubjects(List<BaseDataItem> subjects) {
        this.subjects = subjects;
    }

    /**
     * Reverse lookup that returns the paramName of the row whose paramValue equals the argument,
     * or "" when none matches. The loop doesn't stop at a match, so the last row in query order
     * wins: rows (a, X) and (b, X) with paramValue X give b.
     */
    public static String getItemKey(String paramValue, String type) {
        List<BaseDataItem> items = DataSupport.where("type like ? ", type).find(BaseDataItem.class);

        String result = "";

        for(BaseDataItem item : items) {
            if(item.getParamValue().equals(paramValue)) {
                result = item.getParamName();
            }
        }

        return result;
    }

    /**
     * Same search in the other direction: paramName is matched and paramValue returned, the last
     * match winning, or "" when none is found.
     */
    public static String getItemValue(String paramName, String type) {
        String result = "";

        List<BaseDataItem> items = DataSupport.where("type like ? ", type).find(BaseDataItem.class);
        for(BaseDataItem item : items) {
            if(item.getParamName().equals(paramName)) {
                result = item.getParamValue();
            }
        }

        return result;
    }

    public Map<String, List<BaseDataItem>> getInterests() {
        return interests;
    }

    /**
     * A known type returns the list stored in the map itself, so changes to it show in later
     * calls. An unknown type gets a fresh empty list that is not stored.
     */
    public List<BaseDataItem> getInterestsByType(String type) {
        if(interests.containsKey(type)) {
            return interests.get(type);
        }

        return new ArrayList<>();
    }

    /**
     * Each call builds a new map, so a map obtained earlier from getInterests keeps the old lists.
     * With no access token the map is left empty, and this must be called again after sign-in to
     * fill it.
     */
    public void loadInterests() {
        interests = new HashMap<String, List<BaseDataItem>>();

        if(UserAccount.getInstance().getAccessToken() != null) {
            List<BaseDataItem> foods = DataSupport.where("type like ? ", "foods").find(BaseDataItem.class);
            List<BaseDataItem> sports = DataSupport.where("type like ? ", "sports").find(BaseDataItem.class);
            List<BaseDataItem> travels = DataSupport.where("type like ? ", "travels").find(BaseDataItem.class);
            List<BaseDataItem> hobbies = DataSupport.where("type like ? ", "hobbies").find(BaseDataItem.class);

            interests.put("foods", foods);
            interests.put("sports", sports);
            interests.put("travels", travels);
            interests.put("hobbies", hobbies);
        }
    }

    /**
     * Looks up a paramName in the cached interest lists and returns its paramValue, with the last
     * match winning. It returns "" when the type is missing, for example before the interests were
     * loaded.
     */
    public String getInterest(String type, String value) {
        List<BaseDataItem> items = interests.get(type);

        String result = "";

        if(items != null) {
            for(BaseDataItem item : interests.get(type)) {
                if(item.getParamName().equals(value)) {
                    result = item.getParamValue();
                }
            }
        }

        return result;
    }
}
