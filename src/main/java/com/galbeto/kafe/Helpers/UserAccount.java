/*
 * Process-wide holder of the signed-in user's session. Token, signed flag and user id are kept in
 * the "settings" shared preferences, while the current User and the saved FilterQuery come from
 * the LitePal database. Users, events and chat room names are cached only in memory. The
 * constructor calls init, which calls loadSettings, so all of this is loaded once when the class
 * is first used. cleanData undoes the session: it deletes the stored rows and, once the
 * asynchronous delete reports back, clears the preferences, logs out of Facebook and restarts at
 * the splash screen.
 */
package com.galbeto.kafe.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galbeto.kafe.ApplicationSingleton;
import com.galbeto.kafe.Models.BaseDataItem;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.Models.FilterQuery;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.SplashActivity;
import com.facebook.login.LoginManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class UserAccount {

    /**
     * Built when the class loads, so ApplicationSingleton.getContext() must already return a
     * context before the first getInstance call.
     */
    private static UserAccount ourInstance = new UserAccount();

    private SharedPreferences sharedPreferences;
    private String accessToken ;
    private User user;
    private Map<String,User> userMap;
    private Map<String,EventItem> eventItemMap;
    private String searchQuery = "";
    private FilterQuery filterQuery;
    private int dailyMutualCount = 0;

    private Context mContext;


    private Set<String> chatIds;

    public static UserAccount getInstance() {
        return ourInstance;
    }

    private UserAccount() {
        init(ApplicationSingleton.getContext());
    }

    /**
     * Calling init again replaces both maps, dropping cached users and events, and reloads
     * everything from preferences and the database.
     */
    public void init (Context context){
        mContext = context;
        sharedPreferences = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        userMap = new HashMap<>();
        eventItemMap = new HashMap<>();
        loadSettings();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // commit writes synchronously; storing null, as cleanData does, removes the "token" key.
        sharedPreferences.edit().putString("token",accessToken).commit();
    }

    public void setSigned(boolean signed){
        sharedPreferences.edit().putBoolean("signed",signed).commit();
    }
    public boolean isSigned(){

        return sharedPreferences.getBoolean("signed",false);
    }

    public void setId(String p_id){
        // user must already exist, which loadSettings guarantees; updateAll only changes rows
        // whose userid already equals p_id and inserts nothing.
        user.setUserId(p_id);
        user.updateAll("userid = ?", p_id);
        sharedPreferences.edit().putString("id", p_id).commit();
    }

    public String getId(){
        return user.getUserId();
    }

    public void setTempImageUrl(File file){
        user.setTempImageUrl(file);
    }

    public File getTempImageUrl(){
        return user.getTempImageUrl();
    }

    public void loadSettings(){
        // Goes through the setter, so the loaded token is written back to preferences as well as
        // cached.
        setAccessToken(sharedPreferences.getString("token", null));
        // Chat room names are never persisted, so every reload starts with an empty set.
        chatIds = new HashSet<>();
        List<User> userList = DataSupport.where("userid = ?", sharedPreferences.getString("id", "")).find(User.class);
        searchQuery = loadQuery();
        if(userList != null && userList.size() > 0){
            user = userList.get(0);
        }else {
            // The fallback User is not saved, so it has no database row until stored elsewhere.
            user = new User();
        }
    }

    private String loadQuery(){
        // The saved filter always lives under queryid "1"; without that row a new FilterQuery
        // supplies the initial search text.
        List<FilterQuery> querys = DataSupport.where("queryid = ?", "1").find(FilterQuery.class);
        if(querys.size() > 0){
            filterQuery = querys.get(0);
        }else{
            filterQuery = new FilterQuery();
        }
        return filterQuery.getSearchQ();
    }
    public Map<String,User> getUserMap(){
        return userMap;
    }

    public void addUser(User user){
        // Keyed by user id, so adding a second user with the same id replaces the first.
        userMap.put(user.getUserId(),user);
    }

    public User getUser(String p_id){
        return userMap.get(p_id);
    }

    public User getCurrentUser(){
        return user;
    }

    public void setCurrentUser(User user){
        this.user = user;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery      = searchQuery;
    }

    public void setFilterQuery(FilterQuery filterQuery) {
        this.filterQuery      = filterQuery;
    }

    public FilterQuery getFilterQuery(){
        return this.filterQuery;
    }


    public String getSearchQuery(){
        return this.searchQuery;
    }

    public void addEvent(EventItem eventItem){
        eventItemMap.put(eventItem.getId(),eventItem);
    }

    public EventItem getEvent(String pID){
        return eventItemMap.get(pID);
    }

    public BaseDataHolder getBaseDataHolder(){
        return BaseDataHolder.getInstance();
    }

    public SharedPreferences getSharedPreferences(){
       return this.sharedPreferences;
    }

    public int getDailyMutualCount() {
        return dailyMutualCount;
    }

    public void setDailyMutualCount(int dailyMutualCount) {
        this.dailyMutualCount = dailyMutualCount;
    }

    public Map<String, EventItem> getEventItemMap() {
        return eventItemMap;
    }

    public void addChatId (String roomName){
        chatIds.add(roomName);
    }

    public boolean isChatExists (String roomName){
        return chatIds.contains(roomName);
    }

    public void cleanData(Activity activity){
        // Removes every BaseDataItem row, not only the current user's.
        DataSupport.deleteAll(BaseDataItem.class);

        // The remaining sign-out steps run in onFinish, after the asynchronous delete of the
        // current user's row completes.
        DataSupport.deleteAllAsync(User.class, "userid = ?", getId()).listen(new UpdateOrDeleteCallback() {
            @Override
            public void onFinish(int rowsAffected) {

                // apply clears asynchronously; setAccessToken(null) then clears the cached token
                // and commits the key's removal at once.
                mContext.getSharedPreferences("settings" , Context.MODE_PRIVATE).edit().clear().apply();
                UserAccount.getInstance().setAccessToken(null);

                LoginManager.getInstance().logOut();

                // finishAffinity closes the task's remaining activities, so Back cannot return to
                // signed-in screens.
                activity.startActivity(new Intent(activity, SplashActivity.class));

                if(activity!=null)
                activity.finishAffinity();
            }
        });
    }
}
