/*
 * Shows the signed-in user's profile from the user held by UserAccount and then refreshes it from
 * the server. onCreateView inflates the layout, fills it once through init, and calls
 * updateProfile, whose callback passes the reply to JSONParser.parseUserModel and reruns init on
 * the UI thread. init reads the current user into a field, and each setup method then fills one
 * section of the shared view, hiding rows without data through the two hideEmptyData overloads. A
 * RESULT_OK from either edit screen also reruns init, and onClick opens or closes the interests
 * and about sections.
 */
package com.galbeto.kafe.Views.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Adapters.InstaGridAdapter;
import com.galbeto.kafe.Adapters.PhotosAdapter;
import com.galbeto.kafe.CustomView.CircleIndicator;
import com.galbeto.kafe.Helpers.BaseDataHolder;
import com.galbeto.kafe.Helpers.JSONParser;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Views.AboutMeEditActivity;
import com.galbeto.kafe.Views.PhotoEditActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

public class UserFragment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout; every setup method finds its children through it, so init can
     * only run after onCreateView has assigned it.
     */
    private View view;
    /**
     * Read again at the start of each init, so all sections of one redraw come from the same user
     * object.
     */
    private User user;
    private ArrayList<String> images;
    /**
     * Set by setupInterests and setupAboutMeData and toggled in onClick, so those clicks depend on
     * init having run first.
     */
    private LinearLayout contentInterests;
    private LinearLayout contentAbout;

    /**
     * Passed by both the photo editor and the profile editor, so onActivityResult redraws after an
     * OK result from either one.
     */
    private static final int REQUEST_EDIT_IMAGES = 1240;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_profile, container, false);
        // The cached user is drawn first so the screen has content while the profile request is
        // still running.
        init();
        updateProfile();
        return view;
    }

    /**
     * The user field must be set before the setup calls, because each of them reads it. Running
     * init again replaces adapters and click listeners instead of stacking them, which is why it
     * can be called after every refresh.
     */
    public  void init(){
        user = UserAccount.getInstance().getCurrentUser();
        setupImageData();
        setupBasicData();
        setupInterests();
        setupPrefrencesData();
        setupAboutMeData();
        setupLanguagesData();
        setupButton();
        setupInstagram();
        verifyUser();
    }

    private void updateProfile(){
        // OkHttp runs these callbacks on a background thread, so no view is touched directly in
        // them.
        ApiService.getInstance().getMyProfile(UserAccount.getInstance().getAccessToken(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is stored before parsing.
                String responseData = response.body().string();
                try {
                    JSONParser.parseUserModel(responseData);
                    // By the time the reply arrives the fragment may be detached; getActivity is
                    // then null and the redraw is skipped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // View updates must happen on the UI thread; init rereads the
                                // current user from UserAccount after the parse.
                                init();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged and the earlier content stays
                    // on screen.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the photo pager from the user's image URLs and connects the edit button and the page
     * indicator.
     */
    private void setupImageData(){
        images = new ArrayList<>();
        images.addAll(user.getImagesUrls());
        // An empty URL is added so the pager always has one page; what that page shows is up to
        // PhotosAdapter.
        if (images.size() == 0) {
            images.add("");
        }
        ViewPager mPager = view.findViewById(R.id.profilePager);
        CircleIndicator indicator = view.findViewById(R.id.circleIndicator);
        ImageButton edit = view.findViewById(R.id.butEditPhoto);
        PhotosAdapter adapter = new PhotosAdapter(getActivity().getApplicationContext(), images);
        mPager.setAdapter(adapter);
        indicator.setViewPager(mPager);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoEditActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_IMAGES);
            }
        });
        // One page, including the placeholder, needs no dots; for example three photos give three
        // pages and the indicator is shown.
        if(images.size() == 1){
            indicator.setVisibility(View.GONE);
        }else{
            indicator.setVisibility(View.VISIBLE);
        }
    }

    private void setupBasicData(){

        // The fallback text stays unless both parts are present; for example city "Paris" with an
        // empty country still shows the unknown text.
        String city = getString(R.string.unknown);
        if(!user.getCity().isEmpty() && !user.getCountry().isEmpty()){
            city = user.getCity()+", "+user.getCountry();
        }

        ((TextView)view.findViewById(R.id.tvName)).setText(user.getName() +", "+user.getBirthdayDate());
        ((TextView)view.findViewById(R.id.tvLocation)).setText(city);
        ((TextView)view.findViewById(R.id.tvHome)).setText(user.getHomeTown());
        ((TextView)view.findViewById(R.id.tvUniversity)).setText(user.getUniversity());


        // Home and university rows are hidden when the value is null or empty and shown again
        // otherwise.
        hideEmptyData(R.id.layoutHome, user.getHomeTown());
        hideEmptyData(R.id.layoutUniversity, user.getUniversity());



        // The whole interests block follows the total count, while each category row follows the
        // size of its own list.
        hideEmptyData(R.id.layoutInterests,user.getTotalInterestsSize());
        hideEmptyData(R.id.layoutHobby, user.getHobbiesArray().size());
        hideEmptyData(R.id.layoutFood, user.getFoodsArray().size());
        hideEmptyData(R.id.layoutSport, user.getSportsArray().size());
        hideEmptyData(R.id.layoutTravel, user.getTravelsArray().size());


        // Only non-blank entries count toward showing the languages row; for example ["en", ""]
        // counts 1, so the row is shown.
        List<String> languages = new ArrayList<>();
        for(String lang : user.getLanguagesArray()){
            if(!lang.isEmpty()){
                languages.add(lang);
            }
        }
        hideEmptyData(R.id.layoutLanguages, languages.size());

    }

    private void setupInterests() {

        // Kept in a field so onClick can show or hide it later.
        contentInterests = view.findViewById(R.id.contentInterest);


        // holder.getInterest turns each stored value of a category into the text shown.
        BaseDataHolder holder = UserAccount.getInstance().getBaseDataHolder();

        StringBuilder travels = new StringBuilder();
        StringBuilder foods = new StringBuilder();
        StringBuilder sports = new StringBuilder();
        StringBuilder hobbies = new StringBuilder();

        // A separator goes between items but not after the last, so three travels give "a, b, c";
        // an empty list gives an empty string and only the label remains.
        for(int i = 0; i < user.getTravelsArray().size(); i++){
            travels.append(holder.getInterest("travels", user.getTravelsArray().get(i)));
            if(i != user.getTravelsArray().size() -1 ){
                travels.append(", ");
            }
        }


        for(int i = 0; i < user.getFoodsArray().size(); i++){
            foods.append(holder.getInterest("foods", user.getFoodsArray().get(i)));
            if(i != user.getFoodsArray().size() -1 ){
                foods.append(", ");
            }
        }


        for(int i = 0; i < user.getSportsArray().size(); i++){
            sports.append(holder.getInterest("sports", user.getSportsArray().get(i)));
            if(i != user.getSportsArray().size() -1 ){
                sports.append(", ");
            }
        }


        for(int i = 0; i < user.getHobbiesArray().size(); i++){
            hobbies.append(holder.getInterest("hobbies", user.getHobbiesArray().get(i)));
            if(i != user.getHobbiesArray().size() -1 ){
                hobbies.append(", ");
            }
        }


        String travel = getString(R.string.travel);
        String food = getString(R.string.food);
        String sport = getString(R.string.sport);
        String hobby = getString(R.string.hobby);

        ((TextView)view.findViewById(R.id.tvTravel)).setText(Html.fromHtml(travel+": "+"<font color =\"#757575\">"+travels.toString()+"</font>"));
        ((TextView)view.findViewById(R.id.tvFood)).setText(Html.fromHtml(food+": "+"<font color =\"#757575\">"+foods.toString()+"</font>"));
        ((TextView)view.findViewById(R.id.tvSport)).setText(Html.fromHtml(sport+": "+"<font color =\"#757575\">"+sports.toString()+"</font>"));
        ((TextView)view.findViewById(R.id.tvHobby)).setText(Html.fromHtml(hobby+": "+"<font color =\"#757575\">"+hobbies.toString()+"</fonts>"));

        // Clicks arrive in this fragment's onClick, which tells the buttons apart by view id.
        LinearLayout butInterests = view.findViewById(R.id.butInterests);
        butInterests.setOnClickListener(this);
    }

    private void setupPrefrencesData() {


        // getItemValue turns a stored value of the named list into display text; an empty result
        // is treated as not set below.
        String alcohol = BaseDataHolder.getItemValue(user.getAlcohol(), "alcohol");
        String smoke = BaseDataHolder.getItemValue(user.getSmoke(), "smoke");
        String children = BaseDataHolder.getItemValue(user.getChild(), "children");



        // Each preference gets an inactive icon when its text is empty and the active icon
        // otherwise; smoke and children follow the same rule.
        if(alcohol.isEmpty()){
            ((ImageView)view.findViewById(R.id.imAlcohol)).setImageResource(R.drawable.alcohol_inactive_icon);
        }else{
            ((ImageView)view.findViewById(R.id.imAlcohol)).setImageResource(R.drawable.icon_alcohol);
        }


        ((TextView)view.findViewById(R.id.tvAlcohol)).setText(alcohol);
        ((TextView)view.findViewById(R.id.tvChildren)).setText(children);
        ((TextView)view.findViewById(R.id.tvSmoke)).setText(smoke);


        if(smoke.isEmpty()){
            ((ImageView)view.findViewById(R.id.imSmoke)).setImageResource(R.drawable.smoke_inactive_icon);
        }else{
            ((ImageView)view.findViewById(R.id.imSmoke)).setImageResource(R.drawable.icon_smoke);
        }


        if(children.isEmpty()){
            ((ImageView)view.findViewById(R.id.imChildren)).setImageResource(R.drawable.child_inactive_icon);
        }else{
            ((ImageView)view.findViewById(R.id.imChildren)).setImageResource(R.drawable.icon_family);
        }

    }

    private void setupAboutMeData() {

        contentAbout = view.findViewById(R.id.contentAbout);
        // The whole about block disappears only when likes, dislikes and the about text are all
        // empty.
        if(user.getLikeArray().size() == 0 && user.getDislikeArray().size() == 0 && user.getAboutMe().isEmpty()){
            view.findViewById(R.id.layoutAbout).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.layoutAbout).setVisibility(View.VISIBLE);
        }

        if(user.getAboutMe().isEmpty()){
            view.findViewById(R.id.tvAbout).setVisibility(View.GONE);
        }else{
            view.findViewById(R.id.tvAbout).setVisibility(View.VISIBLE);
        }

        ((TextView)view.findViewById(R.id.tvRelationship)).setText(Html.fromHtml(getString(R.string.relationship)+": <font color=\"#757575\">"+BaseDataHolder.getItemValue(user.getRelationship(), "status")+"</font>"));
        ((TextView)view.findViewById(R.id.tvIntent)).setText(Html.fromHtml(getString(R.string.intent)+": <font color=\"#757575\">"+BaseDataHolder.getItemValue(user.getIntent(), "intent")+"</font>"));
        ((TextView)view.findViewById(R.id.tvHeight)).setText(Html.fromHtml(getString(R.string.height)+": <font color=\"#757575\">"+user.getHeight()+" cm"+"</font>"));
        ((TextView)view.findViewById(R.id.tvColorHair)).setText(Html.fromHtml(getString(R.string.hair_color)+": <font color=\"#757575\">"+BaseDataHolder.getItemValue(user.getHairColor(), "hairColors")+"</font>"));
        ((TextView)view.findViewById(R.id.tvColorEyes)).setText(Html.fromHtml(getString(R.string.eyes_color)+": <font color=\"#757575\">"+BaseDataHolder.getItemValue(user.getEyesColor(), "eyeColors")+"</font>"));
        ((TextView)view.findViewById(R.id.tvAbout)).setText(user.getAboutMe());






        // All six rows start hidden so a redraw after an edit does not keep rows from an earlier,
        // longer list.
        view.findViewById(R.id.tvLike1).setVisibility(View.GONE);
        view.findViewById(R.id.tvLike2).setVisibility(View.GONE);
        view.findViewById(R.id.tvLike3).setVisibility(View.GONE);

        view.findViewById(R.id.tvDislike1).setVisibility(View.GONE);
        view.findViewById(R.id.tvDislike2).setVisibility(View.GONE);
        view.findViewById(R.id.tvDislike3).setVisibility(View.GONE);

        // Like and dislike rows are shown in pairs: filling one side reveals its counterpart
        for(int j = 0; j<user.getLikeArray().size(); j++){

            // Only the first three likes have rows; higher indexes match no case and are skipped.
            // For example likes [a, b] and dislikes [c] make rows 1 and 2 visible in both columns,
            // with c in the first dislike row.
            switch (j){
                case 0:{
                    ((TextView)view.findViewById(R.id.tvLike1)).setText(user.getLikeArray().get(j));
                    view.findViewById(R.id.tvLike1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvDislike1).setVisibility(View.VISIBLE);
                    break;
                }
                case 1:{
                    ((TextView)view.findViewById(R.id.tvLike2)).setText(user.getLikeArray().get(j));
                    view.findViewById(R.id.tvLike2).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvDislike2).setVisibility(View.VISIBLE);
                    break;
                }
                case 2:{
                    ((TextView)view.findViewById(R.id.tvLike3)).setText(user.getLikeArray().get(j));
                    view.findViewById(R.id.tvLike3).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvDislike3).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }



        // Mirrors the likes loop, revealing the like row that sits beside each filled dislike row.
        for(int j = 0; j<user.getDislikeArray().size(); j++){

            switch (j){
                case 0:{
                    ((TextView)view.findViewById(R.id.tvDislike1)).setText(user.getDislikeArray().get(j));
                    view.findViewById(R.id.tvDislike1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvLike1).setVisibility(View.VISIBLE);
                    break;
                }
                case 1:{
                    ((TextView)view.findViewById(R.id.tvDislike2)).setText(user.getDislikeArray().get(j));
                    view.findViewById(R.id.tvDislike2).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvLike2).setVisibility(View.VISIBLE);
                    break;
                }
                case 2:{
                    ((TextView)view.findViewById(R.id.tvDislike3)).setText(user.getDislikeArray().get(j));
                    view.findViewById(R.id.tvLike3).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.tvDislike3).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        // These run after the texts are set, so the raw values decide visibility last, overriding
        // the earlier tvAbout check with the same result. Height goes to whichever overload
        // matches its type; the int one hides only on 0.
        hideEmptyData(R.id.tvRelationship, user.getRelationship());
        hideEmptyData(R.id.tvIntent, user.getIntent());
        hideEmptyData(R.id.tvHeight, user.getHeight());

        hideEmptyData(R.id.tvColorHair, user.getHairColor());
        hideEmptyData(R.id.tvColorEyes, user.getEyesColor());
        hideEmptyData(R.id.tvAbout, user.getAboutMe());


        // Same shared click handler as the interests header.
        LinearLayout butAbout = view.findViewById(R.id.butAbout);
        butAbout.setOnClickListener(this);
    }

    /**
     * Joins the display names of all language entries with ", " between them.
     */
    private void setupLanguagesData(){
        List<String> languages = user.getLanguagesArray();
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < languages.size(); i++){
            builder.append(BaseDataHolder.getItemValue(languages.get(i), "languages"));
            if(i != languages.size() - 1){
                builder.append(", ");
            }
        }
        ((TextView)view.findViewById(R.id.tvLanguages)).setText(builder.toString());
    }

    /**
     * The profile editor reuses the same request code, so an OK result from it also redraws
     * through onActivityResult.
     */
    private void setupButton(){
        ImageButton button = view.findViewById(R.id.butEditProfile);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutMeEditActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_IMAGES);
            }
        });
    }

    /**
     * The gallery section is shown only for a non-null, non-empty list.
     */
    private void setupInstagram() {
        List<String> data = user.getInstagramGallery();
        if (data != null && data.size() > 0) {
            InstaGridAdapter adapter = new InstaGridAdapter(data, getActivity().getApplicationContext());
            RecyclerView recyclerView = view.findViewById(R.id.instaGridView);
            // With horizontal orientation the span count of 2 means two rows that scroll sideways.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(), 2, RecyclerView.HORIZONTAL, false));
            recyclerView.setAdapter(adapter);
            view.findViewById(R.id.layoutInstagram).setVisibility(View.VISIBLE);
        } else {
            // The empty string picks the String overload, which hides the section.
            hideEmptyData(R.id.layoutInstagram, "");
        }
    }

    /**
     * Each badge follows its own flag, and the shared verification block is hidden only when both
     * flags are false.
     */
    private void verifyUser(){

        boolean isInstaVerify = user.isInstagramVerified();
        boolean isFbVerify = user.isFacebookVerified();

        if(isInstaVerify){
            view.findViewById(R.id.instaVerifyLayout).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.instaVerifyLayout).setVisibility(View.GONE);
        }

        if(isFbVerify){
            view.findViewById(R.id.fbVerifyLayout).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.fbVerifyLayout).setVisibility(View.GONE);
        }


        if(!isInstaVerify && !isFbVerify){
            view.findViewById(R.id.layoutVerify).setVisibility(View.GONE);
        }else if(isInstaVerify || isFbVerify){
            view.findViewById(R.id.layoutVerify).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets visibility both ways rather than only hiding, so a redraw can show a row again once its
     * data appears.
     */
    private  void hideEmptyData(int id, String data){
        if(data == null || data.isEmpty()){
            view.findViewById(id).setVisibility(View.GONE);
        }else{
            view.findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only exactly 0 hides the view; any other count, negative included, shows it.
     */
    private  void hideEmptyData(int id, int data){
        if(data == 0){
            view.findViewById(id).setVisibility(View.GONE);
        }else{
            view.findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as the user backing out, leaves the screen as it is.
        if (requestCode == REQUEST_EDIT_IMAGES) {
            if (resultCode == Activity.RESULT_OK) {
                init();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two header layouts are registered with this listener; any other id does
        // nothing.
        switch (v.getId()){
            case R.id.butInterests:{
                // Any state other than GONE, including INVISIBLE, counts as open and is closed on
                // click.
                if(contentInterests.getVisibility() == View.GONE){
                    contentInterests.setVisibility(View.VISIBLE);
                }else{
                    contentInterests.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.butAbout:{
                if(contentAbout.getVisibility() == View.GONE){
                    contentAbout.setVisibility(View.VISIBLE);
                }else{
                    contentAbout.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
