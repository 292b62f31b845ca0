/*
 * Shows one event, looked up in UserAccount by the id passed in the EVENT_ID extra, with its text,
 * image and, when it has a location, a map marker. onCreate fills the views and then either
 * requests the map asynchronously or hides the map area. onMapReady is the callback that places
 * the marker. saveEventClick posts the save to the server and writes the event to the device
 * calendar. When the calendar write reports success, the activity returns RESULT_OK with the same
 * EVENT_ID extra and finishes.
 */
package com.galbeto.kafe.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.Helpers.UserAccount;
import com.galbeto.kafe.Listeners.EventSaveListener;
import com.galbeto.kafe.Models.EventItem;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Server.ApiService;
import com.galbeto.kafe.Utils.CalendarUtils;
import com.galbeto.kafe.Utils.DateUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class EventActivity extends LocalizationActivity implements OnMapReadyCallback {

    /**
     * Key used both for the incoming extra and for the result extra, so the caller can match a
     * result to the event it opened.
     */
    public final static String EVENT_ID = "EVENT_ID";
    private String id;
    private GoogleMap mMap;
    private EventItem eventItem;
    private static final int MY_PERMISSIONS_REQUEST = 1230;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // Precondition: the launching intent carries EVENT_ID and UserAccount holds an event for
        // that id, because every later method reads eventItem directly.
        id = getIntent().getExtras().getString(EVENT_ID);
        eventItem = UserAccount.getInstance().getEvent(id);
        // The views are filled first; setupMap only decides whether the map is shown.
        setupEventData();
        setupMap();
    }

    private void setupMap(){
        // With no location the whole map holder is hidden and getMapAsync is never called, so
        // onMapReady runs only for events that have a location.
        if(eventItem.getLocation() != null) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            fragment.getMapAsync(this);
        } else {
            findViewById(R.id.mapHolder).setVisibility(View.GONE);
        }
    }

    private void setupEventData(){
        ((TextView) findViewById(R.id.toolbarTitle)).setText(eventItem.getName());
        ((TextView) findViewById(R.id.tvName)).setText(eventItem.getName());
        // A city stored as the literal text "null" is treated like an empty one and hides the
        // location line. Otherwise city and country are joined, for example "Riga, Latvia".
        if(eventItem.getCity().equals("null") || eventItem.getCity().isEmpty()){
            findViewById(R.id.tvLocation).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvLocation)).setText(eventItem.getCity() + ", " + eventItem.getCountry());
        }
        ((TextView) findViewById(R.id.tvDate)).setText(DateUtils.getEventFullDate(eventItem.getDate()));
        ((TextView) findViewById(R.id.tvDescritpion)).setText(eventItem.getDescription());
        ((TextView) findViewById(R.id.tvStreet)).setText(eventItem.getStreet());
        // The image is loaded only for a non-empty URL; otherwise imLogo keeps whatever the layout
        // gives it.
        if(eventItem.getImageUrl() != null && !eventItem.getImageUrl().isEmpty()) {
            Glide.with(getApplicationContext()).load(eventItem.getImageUrl()).into((ImageView) findViewById(R.id.imLogo));
        }
    }

    public void saveEventClick(View view){
        // The server save and the calendar save run independently. The calendar save does not wait
        // for this response, and a network failure here is silent. event/like toggles, so an event
        // already saved is neither posted again nor added to the calendar again.
        if(!eventItem.isLiked()) {
            ApiService.getInstance().saveEvent(UserAccount.getInstance().getAccessToken(), id, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The toast is the only sign of success, and the response body is not read.
                    if(response.isSuccessful()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            saveToCalendar();
        }
    }

    /**
     * The permission request is started but not awaited: saveEventInCalendar is called at once,
     * before the user answers the prompt.
     */
    private void saveToCalendar(){
        if(!checkPermission()) requestPermissions();
        CalendarUtils.saveEventInCalendar(eventItem, getApplicationContext(), new EventSaveListener() {
            @Override
            public void onSaved(EventItem eventItem) {
                // The result carries the event id back under EVENT_ID, so the caller can tell
                // which event was saved.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString(EVENT_ID, id);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private boolean checkPermission(){
        int permStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);
        return permStatus == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions(){
        // Asks for read and write calendar access together, while checkPermission tests only
        // WRITE_CALENDAR.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, MY_PERMISSIONS_REQUEST);
    }

    public void closeScreenClick(View view){
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Checked again even though setupMap already required a location.
        if(eventItem.getLocation() != null) {
            LatLng pos = eventItem.getLocation();
            mMap.addMarker(new MarkerOptions().position(pos).title(eventItem.getName()));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(pos));
            // The camera first jumps to the marker and then animates to zoom level 12 on the same
            // point.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pos.latitude, pos.longitude), 12.0f));
        }
    }
}
