/*
 * Shows one other member's profile, looked up by the id passed in the launching intent. onCreate
 * reads that id and a hide flag, then validateUser looks the user up in the local LitePal store.
 * If the user is not there, fetchUser requests it from the server, lets the parser store it, and
 * retries the lookup on the UI thread. Once a User is held, init marks it shown, saves it and
 * fills each profile section from that one object. The dislike button swaps in another user not
 * yet shown or liked, locally or else from the server, and reruns init. Because of this, the user
 * and id fields are shared state that the setup methods and click handlers read.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Adapters.InstaGridAdapter;
import com.galbeto.kafe.Adapters.PhotosAdapter;
import com.galbeto.kafe.CustomView.BlockReportDialog;
import com.galbeto.kafe.CustomView.CircleIndicator;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.MainActivity;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.litepal.crud.DataSupport;

/**
 * Implements View.OnClickListener so that one onClick handles the expand and collapse toggles of
 * the About and Interests headers, which setupAboutMeData and setupInterests register.
 */
public class UserProfileActivity extends LocalizationActivity implements View.OnClickListener{

    /**
     * Intent extra key for the profile's user id. onCreate reads it with getString, so the
     * launcher must store it as a String.
     */
    public final static String USER_ID = "ID";
    /**
     * Intent extra key for a boolean that defaults to false when absent. When true, the like and
     * dislike buttons are hidden and startChatClick opens TutorialLikeActivity instead of
     * ChatActivity.
     */
    public final static String SHOULD_HIDE_CROSS_CHAT = "SHOULD_HIDE_CROSS_CHAT";

    /**
     * User id of the profile currently shown. It is replaced together with user whenever another
     * user is loaded, and it is what startChatClick passes to the chat screen.
     */
    private String id;

    /**
     * Stays null until findUser finds a local match or a random user is loaded. Each setup method
     * dereferences it, so init may only run once it is set.
     */
    private User user;
    private ArrayList<String> images;
    /**
     * Collapsible bodies toggled by onClick. They are assigned in setupInterests and
     * setupAboutMeData, the same methods that register the header click listeners.
     */
    private LinearLayout contentAbout, contentInterests;
    private boolean shouldHideFabButtons = false;
    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_user_profile);

        // getExtras is not null-checked, so the activity must be started with an extras bundle
        // holding USER_ID.
        id = getIntent().getExtras().getString(USER_ID);
        shouldHideFabButtons = getIntent().getExtras().getBoolean(SHOULD_HIDE_CROSS_CHAT, false);
        validateUser();

    }

    /**
     * Entered from onCreate, and again from fetchUser's callback after the server response has
     * been parsed.
     */
    private void validateUser(){
        findUser();

        if (user != null) {
            init();
        } else {
            fetchUser();
        }
    }

    /**
     * OkHttp runs this request asynchronously and calls the callback on a background thread. On an
     * IOException, or on a response whose status is not successful, no further step is taken.
     */
    private void fetchUser(){

        ApiService.getInstance().getUserById(id, UserAccount.getInstance().getAccessToken(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so it is consumed in both cases.
                // OkHttp's string() also closes the body.
                String resp = response.body().string();
                if(response.isSuccessful()){
                    try {
                        // Parsing stores the profile locally, so the lookup can be retried
                        JSONParser.parseChatUserProfile(resp);
                        // Views may only be touched on the main thread, and validateUser can reach
                        // init, so the retry is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                validateUser();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void findUser() {
        // LitePal query on the User table by its userid column. The first row is used if several
        // match, and an empty result leaves user as it was.
        List<User> list = DataSupport.where("userid = ?", id).find(User.class);
        if (list.size() > 0) {
            user = list.get(0);
        }
    }

    /**
     * setShown plus saveUser persist the shown flag, which keeps this user out of getRandomUser's
     * isshown = 0 filter. The setup methods set visibility in both directions, so init can rerun
     * on the same layout when loadNextUser swaps users; listeners registered again simply replace
     * the earlier ones. markProfileView is sent on every run.
     */
    private void init() {
        user.setShown(true);
        user.saveUser();
        setupImageData();
        setupBasicData();
        setupInterests();
        setupPrefrencesData();
        setupAboutMeData();
        setupLanguagesData();
        setupLike();
        setupInstagram();
        markProfileView();
        verifyUser();
    }

    private void setupImageData(){
        // A new list is built on each call so that a swapped-in user's photos do not pile onto the
        // previous user's.
        images = new ArrayList<String>();
        images.addAll(user.getImagesUrls());

        // With no photos, a single empty entry gives the pager exactly one page, and the indicator
        // is then hidden below.
        if(images.size() == 0){
            images.add("");
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        CircleIndicator viewPagerIndicator = findViewById(R.id.circleIndicator);
        PhotosAdapter adapterPager = new PhotosAdapter(getApplicationContext(), images);
        viewPager.setAdapter(adapterPager);
        viewPagerIndicator.setViewPager(viewPager);
        // One page, including that placeholder case, hides the dot indicator; two or more pages
        // show it.
        if(images.size() == 1){
            viewPagerIndicator.setVisibility(View.GONE);
        }else{
            viewPagerIndicator.setVisibility(View.VISIBLE);
        }

        // The null check comes first because the status may be absent. The badge shows only for
        // the exact lowercase value premium.
        if(user.getUserStatus() != null && user.getUserStatus().equals("premium")){
            findViewById(R.id.imPremium).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.imPremium).setVisibility(View.GONE);
        }
    }

    private void setupBasicData(){
        String location;

        // If either part is missing, the localized unknown text is used instead of a half-empty
        // "city, " pair.
        if(user.getCity().isEmpty() || user.getCountry().isEmpty()){
            location = getString(R.string.unknown);
        }else{
            location = user.getCity()+ ", " + user.getCountry();
        }

        ((TextView) findViewById(R.id.tvName)).setText(user.getName() +", "+ user.getBirthdayDate());

        String onlineString;
        // Online is shown if the flag is set or if the last-seen text itself reads online in any
        // letter case. Otherwise a last-seen value of "Yesterday" becomes the last_online string,
        // a space, and "yesterday".
        if (user.isOnline() || user.getLastTimeOnline().toLowerCase().equals("online")) {
            onlineString = getString(R.string.online);
        }else{
            onlineString = getString(R.string.last_online) +  " " + user.getLastTimeOnline().toLowerCase();
        }
        ((TextView) findViewById(R.id.tvOnlineTime)).setText(onlineString);
        ((TextView) findViewById(R.id.tvLocation)).setText(location);
        ((TextView) findViewById(R.id.tvHome)).setText(user.getHomeTown());
        ((TextView) findViewById(R.id.tvUniversity)).setText(user.getUniversity());

        hideEmptyData(R.id.layoutLocation, user.getCity());
        hideEmptyData(R.id.layoutLocation, user.getCountry());
        hideEmptyData(R.id.layoutHome, user.getHomeTown());
        hideEmptyData(R.id.layoutUniversity, user.getUniversity());

        // The int overload hides a section when its count is zero. For example, a user with no
        // hobbies loses layoutHobby, while layoutInterests stays as long as the total across all
        // categories is above zero.
        hideEmptyData(R.id.layoutInterests, user.getTotalInterestsSize());
        hideEmptyData(R.id.layoutHobby, user.getHobbiesArray().size());
        hideEmptyData(R.id.layoutFood, user.getFoodsArray().size());
        hideEmptyData(R.id.layoutSport, user.getSportsArray().size());
        hideEmptyData(R.id.layoutTravel, user.getTravelsArray().size());

        // Blank language entries are dropped before counting. A list holding only empty strings
        // therefore hides the languages section, while setupLanguagesData still formats every
        // entry.
        List<String> languagesArray = new ArrayList<>();
        for(String str : user.getLanguagesArray()){
            if(!str.isEmpty()){
                languagesArray.add(str);
            }
        }

        hideEmptyData(R.id.layoutLanguages, languagesArray.size());
    }

    /**
     * Each interest category maps its stored keys to display text through
     * BaseDataHolder.getInterest, with the category name passed as a string key. The results are
     * joined with ", " and no trailing separator, so three travel entries give three names and two
     * separators.
     */
    private void setupInterests(){
        contentInterests = findViewById(R.id.contentInterest);
        BaseDataHolder baseDataHolder = UserAccount.getInstance().getBaseDataHolder();

        StringBuilder travelsSB = new StringBuilder();
        StringBuilder foodsSB = new StringBuilder();
        StringBuilder sportsSB = new StringBuilder();
        StringBuilder hobbiesSB = new StringBuilder();

        // The index test skips the separator after the last entry; an empty list leaves the
        // builder empty.
        for(int i = 0; i < user.getTravelsArray().size(); i++){
            travelsSB.append(baseDataHolder.getInterest("travels", user.getTravelsArray().get(i)));
            if(i != user.getTravelsArray().size() - 1){
                travelsSB.append(", ");
            }
        }

        for(int i = 0; i < user.getFoodsArray().size(); i++){
            foodsSB.append(baseDataHolder.getInterest("foods", user.getFoodsArray().get(i)));
            if(i != user.getFoodsArray().size() - 1){
                foodsSB.append(", ");
            }
        }

        for(int i = 0; i < user.getSportsArray().size(); i++){
            sportsSB.append(baseDataHolder.getInterest("sports", user.getSportsArray().get(i)));
            if(i != user.getSportsArray().size() - 1){
                sportsSB.append(", ");
            }
        }

        for(int i = 0; i < user.getHobbiesArray().size(); i++){
            hobbiesSB.append(baseDataHolder.getInterest("hobbies", user.getHobbiesArray().get(i)));
            if(i != user.getHobbiesArray().size() - 1){
                hobbiesSB.append(", ");
            }
        }

        // The labels come from resources so they follow the active localization. Each value is
        // wrapped in a grey font tag and rendered through Html.fromHtml, so the label and value
        // appear in different colours.
        String travel = getString(R.string.travel);
        String food = getString(R.string.food);
        String sport = getString(R.string.sport);
        String hobby = getString(R.string.hobby);

        ((TextView) findViewById(R.id.tvTravel)).setText(Html.fromHtml(travel + ": " + "<font color =\"#757575\">" + travelsSB.toString() + "</font>"));
        ((TextView) findViewById(R.id.tvFood)).setText(Html.fromHtml(food + ": " + "<font color =\"#757575\">" + foodsSB.toString() + "</font>"));
        ((TextView) findViewById(R.id.tvSport)).setText(Html.fromHtml(sport + ": " + "<font color =\"#757575\">" + sportsSB.toString() + "</font>"));
        ((TextView) findViewById(R.id.tvHobby)).setText(Html.fromHtml(hobby + ": " + "<font color =\"#757575\">" + hobbiesSB.toString() + "</fonts>"));

        // Tapping the Interests header toggles contentInterests through this activity's onClick.
        LinearLayout butInterests = findViewById(R.id.butInterests);
        butInterests.setOnClickListener(this);
    }

    /**
     * getItemValue maps each stored code to display text for its category. An empty result counts
     * as not set and selects the inactive icon, while the text view still receives the empty
     * string.
     */
    private void setupPrefrencesData(){
        String alcohol = BaseDataHolder.getItemValue(user.getAlcohol(), "alcohol");
        String smoke = BaseDataHolder.getItemValue(user.getSmoke(), "smoke");
        String children = BaseDataHolder.getItemValue(user.getChild(), "children");

        if(alcohol.isEmpty()){
            ((ImageView) findViewById(R.id.imAlcohol)).setImageResource(R.drawable.alcohol_inactive_icon);
        }else{
            ((ImageView) findViewById(R.id.imAlcohol)).setImageResource(R.drawable.icon_alcohol);
        }
        ((TextView) findViewById(R.id.tvAlcohol)).setText(alcohol);
        ((TextView) findViewById(R.id.tvChildren)).setText(children);
        ((TextView) findViewById(R.id.tvSmoke)).setText(smoke);

        if(smoke.isEmpty()){
            ((ImageView) findViewById(R.id.imSmoke)).setImageResource(R.drawable.smoke_inactive_icon);
        }else{
            ((ImageView) findViewById(R.id.imSmoke)).setImageResource(R.drawable.icon_smoke);
        }

        if(children.isEmpty()){
            ((ImageView) findViewById(R.id.imChildren)).setImageResource(R.drawable.child_inactive_icon);
        }else{
            ((ImageView) findViewById(R.id.imChildren)).setImageResource(R.drawable.icon_family);
        }
    }

    /**
     * The whole About block is hidden only when likes, dislikes and the free text are all empty.
     */
    private void setupAboutMeData(){
        contentAbout = findViewById(R.id.contentAbout);

        if(user.getLikeArray().size() == 0 && user.getDislikeArray().size() == 0 && user.getAboutMe().isEmpty()){
            findViewById(R.id.layoutAbout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.layoutAbout).setVisibility(View.VISIBLE);
        }

        if(user.getAboutMe().isEmpty()){
            findViewById(R.id.tvAbout).setVisibility(View.GONE);
        }else{
            findViewById(R.id.tvAbout).setVisibility(View.VISIBLE);
        }


        String relationshipString = getString(R.string.relationship);
        String intentString = getString(R.string.intent);
        String heightString = getString(R.string.height);
        String colorHair = getString(R.string.hair_color);
        String colorEyes = getString(R.string.eyes_color);

        ((TextView) findViewById(R.id.tvRelationship)).setText(Html.fromHtml(relationshipString + ": " + "<font color=\"#757575\">" + BaseDataHolder.getItemValue(user.getRelationship(), "status") + "</font>"));
        ((TextView) findViewById(R.id.tvIntent)).setText(Html.fromHtml(intentString + ": " + "<font color=\"#757575\">" + BaseDataHolder.getItemValue(user.getIntent(), "intent") + "</font>"));
        ((TextView) findViewById(R.id.tvHeight)).setText(Html.fromHtml(heightString + ": " + "<font color=\"#757575\">" + user.getHeight() + " cm" + "</font>"));
        ((TextView) findViewById(R.id.tvColorHair)).setText(Html.fromHtml(colorHair + ": " + "<font color=\"#757575\">" + BaseDataHolder.getItemValue(user.getHairColor(), "hairColors") + "</font>"));
        ((TextView) findViewById(R.id.tvColorEyes)).setText(Html.fromHtml(colorEyes + ": " + "<font color=\"#757575\">" + BaseDataHolder.getItemValue(user.getEyesColor(), "eyeColors") + "</font>"));
        ((TextView) findViewById(R.id.tvAbout)).setText(user.getAboutMe());

        // All six like and dislike rows start hidden, so rows from a previously shown user do not
        // stay visible after loadNextUser.
        findViewById(R.id.tvLike1).setVisibility(View.GONE);
        findViewById(R.id.tvLike2).setVisibility(View.GONE);
        findViewById(R.id.tvLike3).setVisibility(View.GONE);
        findViewById(R.id.tvDislike1).setVisibility(View.GONE);
        findViewById(R.id.tvDislike2).setVisibility(View.GONE);
        findViewById(R.id.tvDislike3).setVisibility(View.GONE);

        // Only the first three likes are placed, because higher indexes match no case. Showing a
        // like also shows the dislike in the same position so the paired columns stay aligned, and
        // the next loop does the reverse. For example, two likes and one dislike make rows 1 and 2
        // visible in both columns.
        for(int i = 0; i < user.getLikeArray().size(); i++){
            switch(i) {
                case 0:
                    ((TextView) findViewById(R.id.tvLike1)).setText(user.getLikeArray().get(i));
                    findViewById(R.id.tvLike1).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvDislike1).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    ((TextView) findViewById(R.id.tvLike2)).setText(user.getLikeArray().get(i));
                    findViewById(R.id.tvLike2).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvDislike2).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    ((TextView) findViewById(R.id.tvLike3)).setText(user.getLikeArray().get(i));
                    findViewById(R.id.tvLike3).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvDislike3).setVisibility(View.VISIBLE);
                    break;
            }
        }

        for(int i = 0; i < user.getDislikeArray().size(); i++){
            switch(i) {
                case 0:
                    ((TextView) findViewById(R.id.tvDislike1)).setText(user.getDislikeArray().get(i));
                    findViewById(R.id.tvDislike1).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvLike1).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    ((TextView) findViewById(R.id.tvDislike2)).setText(user.getDislikeArray().get(i));
                    findViewById(R.id.tvDislike2).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvLike2).setVisibility(View.VISIBLE);
                    break;
                case 2:
                    ((TextView) findViewById(R.id.tvDislike3)).setText(user.getDislikeArray().get(i));
                    findViewById(R.id.tvDislike3).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvLike3).setVisibility(View.VISIBLE);
                    break;
            }
        }

        // These checks run after the texts are written. They test the raw stored values rather
        // than the mapped text, hiding each detail row whose stored value is empty or zero.
        hideEmptyData(R.id.tvRelationship, user.getRelationship());
        hideEmptyData(R.id.tvIntent, user.getIntent());
        hideEmptyData(R.id.tvHeight, user.getHeight());
        hideEmptyData(R.id.tvColorHair, user.getHairColor());
        hideEmptyData(R.id.tvColorEyes, user.getEyesColor());
        hideEmptyData(R.id.tvAbout, user.getAboutMe());

        LinearLayout butAbout = findViewById(R.id.butAbout);
        butAbout.setOnClickListener(this);
    }

    /**
     * A null or empty gallery hides layoutInstagram by passing an empty string to hideEmptyData.
     */
    private void setupInstagram(){
        List<String> imagesInstagram = user.getInstagramGallery();
        // The grid is horizontal, so it scrolls sideways and spanCount sets two rows, not two columns.
        final int spanCount = 2;
        final int orientation = GridLayoutManager.HORIZONTAL;

        if(imagesInstagram != null && imagesInstagram.size() > 0) {
            InstaGridAdapter mAdapter = new InstaGridAdapter(imagesInstagram, getApplicationContext());
            RecyclerView recyclerView = findViewById(R.id.instaGridView);

            // reverseLayout false lays items out from the start edge, and each column of the
            // horizontal grid holds spanCount items.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), spanCount, orientation, false);
            recyclerView.setLayoutManager(mLayoutManager);

            recyclerView.setAdapter(mAdapter);

            findViewById(R.id.layoutInstagram).setVisibility(View.VISIBLE);

        }else{
            hideEmptyData(R.id.layoutInstagram, "");
        }
    }

    /**
     * The outer verification row becomes INVISIBLE rather than GONE when neither account is
     * verified, so it keeps its space in the layout; it is visible when at least one is verified.
     */
    private void verifyUser(){
        boolean isInstagramVerified = user.isInstagramVerified();
        boolean isFacebookVerified = user.isFacebookVerified();

        if(isInstagramVerified) {
            findViewById(R.id.instaVerifyLayout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.instaVerifyLayout).setVisibility(View.GONE);
        }

        if(isFacebookVerified){
            findViewById(R.id.fbVerifyLayout).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.fbVerifyLayout).setVisibility(View.GONE);
        }

        if(!isInstagramVerified && !isFacebookVerified){
            findViewById(R.id.layoutVerify).setVisibility(View.INVISIBLE);
        }else if(isInstagramVerified || isFacebookVerified){
            findViewById(R.id.layoutVerify).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats every stored language code through getItemValue into one comma-separated line, blank
     * entries included, with no separator after the last.
     */
    private void setupLanguagesData(){
        StringBuilder languagesSB = new StringBuilder();
        for(int i = 0; i < user.getLanguagesArray().size(); i++){
            languagesSB.append(BaseDataHolder.getItemValue(user.getLanguagesArray().get(i), "languages"));
            if(i != user.getLanguagesArray().size() - 1){
                languagesSB.append(", ");
            }
        }
        ((TextView) findViewById(R.id.tvLanguages)).setText(languagesSB.toString());
    }

    /**
     * Tapping like toggles the liked flag on this User and on UserAccount's copy if one exists,
     * refreshes the icon, saves locally and then calls the server. Dislike moves on to another
     * user without recording anything.
     */
    private void setupLike(){
        final FloatingActionButton fabLike = findViewById(R.id.fabLike);
        final FloatingActionButton fabDislike = findViewById(R.id.fabDislike);

        checkLike(fabLike);

        fabLike.setOnClickListener(new View.OnClickListener() {
            @Override
                    public void onClick(View v) {
                        // The heart animation plays on the tapped button before the state changes.
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.heart);
                        v.startAnimation(anim);
                        checkLike(fabLike);
                        // The state flips either way, so a second tap removes a like.
                        if (!user.isLiked()) {
                            user.setLiked(true);
                            // UserAccount's copy is updated only when getUser finds one, so that
                            // its liked state agrees with this object.
                            if(UserAccount.getInstance().getUser(user.getUserId()) != null)
                                UserAccount.getInstance().getUser(user.getUserId()).setLiked(true);
                            checkLike(fabLike);
                        } else {
                            user.setLiked(false);
                            if(UserAccount.getInstance().getUser(user.getUserId()) != null)
                                UserAccount.getInstance().getUser(user.getUserId()).setLiked(false);
                            checkLike(fabLike);
                        }
                        checkLike(fabLike);
                        // Persisting the flag also affects getRandomUser, whose liked = 0 filter
                        // then skips this user.
                        user.saveUser();
                        // sendLike gets only the access token and user id, not the new state, and
                        // is sent the same way for like and unlike. The response is closed without
                        // being read.
                        ApiService.getInstance().sendLike(UserAccount.getInstance().getAccessToken(), user.getUserId(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                response.close();
                            }
                        });
                    }
        });

        fabDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextUser();
            }
        });

        // A user named support, in any letter case, gets no like or dislike buttons. After that,
        // the SHOULD_HIDE_CROSS_CHAT flag hides them for any user when it is set.
        if(user.getName().toLowerCase().equals("support")){
            fabLike.setVisibility(View.GONE);
            fabDislike.setVisibility(View.GONE);
        }else{
            fabLike.setVisibility(View.VISIBLE);
            fabDislike.setVisibility(View.VISIBLE);
        }

        if(shouldHideFabButtons){
            fabLike.setVisibility(View.GONE);
            fabDislike.setVisibility(View.GONE);
        }

    }

    /**
     * Chooses the icon from the current liked flag, so callers must update the flag before calling
     * this.
     */
    private void checkLike(FloatingActionButton fabBtn) {
        if (user.isLiked()) {
            fabBtn.setImageResource(R.drawable.like);
        } else {
            fabBtn.setImageResource(R.drawable.like_icon);
        }
    }

    /**
     * Hides the view for an empty string and shows it otherwise. A null value would throw a
     * NullPointerException at isEmpty.
     */
    private void hideEmptyData(int resourceId, String value){
        if(value.isEmpty()){
            findViewById(resourceId).setVisibility(View.GONE);
        }else{
            findViewById(resourceId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A count of zero hides the view and one or more shows it; a negative count leaves the
     * visibility unchanged.
     */
    private void hideEmptyData(int resourceId, int value){
        if(value == 0){
            findViewById(resourceId).setVisibility(View.GONE);
        }else if (value >= 1){
            findViewById(resourceId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notifies the server that this profile was opened, without waiting for the result. It runs on
     * every init, so each user reached through dislike is marked as well.
     */
    public void markProfileView(){
        ApiService.getInstance().markProfileView(user.getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Opens the block and report dialog for the user currently shown, added to the fragment
     * manager under the tag Block.
     */
    public void showBlockReportDialogClick(View view){
        BlockReportDialog dialog = new BlockReportDialog();
        dialog.setUserId(user.getUserId());
        dialog.show(getSupportFragmentManager(), "Block");
    }


    /**
     * A random local candidate is preferred; the server is asked only when the local query returns
     * none.
     */
    private void loadNextUser(){
        User nextUser = getRandomUser();
        if(nextUser != null){
            user = nextUser;
            id = user.getUserId();
            init();
        }else{
            loadRandomUserFromServer();
        }
    }

    private void loadRandomUserFromServer(){
        try {
            // As in fetchUser, the parsed user is applied on the UI thread because init touches
            // views. Unlike fetchUser, the result is used directly and not looked up in the local
            // store first.
            ApiService.getInstance().getRandomUser(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resp = response.body().string();
                    if(response.isSuccessful()){
                        try {
                            final User usr = JSONParser.parseRandomUserProfile(resp);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    user = usr;
                                    id = user.getUserId();
                                    init();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects one row at random with ORDER BY RANDOM() and LIMIT 1. Candidates must not yet be
     * shown or liked, must match the gender the account is seeking, and must not be the account's
     * own id. The boolean columns are compared with "0", which LitePal's integer storage makes
     * equal to false. Returns null when nothing matches.
     */
    public User getRandomUser() {
        Random random = new Random();
        List<User> listUser = DataSupport.where("isshown = ? AND liked = ? AND gender = ? AND userid != ?",  "0", "0", UserAccount.getInstance().getFilterQuery().getSeeking(), UserAccount.getInstance().getId())
                .limit(1).order("RANDOM()").find(User.class);

        if (listUser.size() > 0) {
            return listUser.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void onClick(View view) {

        // Toggles the matching body between GONE and VISIBLE; clicks from any other view id are
        // ignored.
        switch (view.getId()){
            case R.id.butAbout:
                if(contentAbout.getVisibility() == View.GONE){
                    contentAbout.setVisibility(View.VISIBLE);
                }else{
                    contentAbout.setVisibility(View.GONE);
                }
                break;
            case R.id.butInterests:
                if(contentInterests.getVisibility() == View.GONE){
                    contentInterests.setVisibility(View.VISIBLE);
                }else{
                    contentInterests.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * With the hide flag off, it animates the button and opens ChatActivity with this profile's id
     * as OPPONENT_ID. With the flag on, it opens TutorialLikeActivity instead.
     */
    public void startChatClick(View view){
        if(!shouldHideFabButtons) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.heart);
            view.startAnimation(anim);
            Intent intent = new Intent(this, ChatActivity.class);
            Bundle b = new Bundle();
            b.putString("OPPONENT_ID", id);
            intent.putExtras(b);
            startActivity(intent);
        }else{
            Intent myIntent = new Intent(this, TutorialLikeActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Closing by button and by the back key share checkMainActivityState before finish, so both
     * exits behave the same way.
     */
    public void closeScreenClick(View view){
        checkMainActivityState();
        finish();
    }

    /**
     * When MainActivity's static isActivityExist flag is false, MainActivity is started with TYPE
     * set to like before this screen finishes.
     */
    private void checkMainActivityState(){
        if(!MainActivity.isActivityExist){
            Bundle b = new Bundle();
            b.putString("TYPE", "like");
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(b);
            startActivity(intent);
        }
    }

    /**
     * The back key goes through the same path as the close button instead of only finishing.
     */
    @Override
    public void onBackPressed() {
        checkMainActivityState();
        finish();
    }


}
