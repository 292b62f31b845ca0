/*
 * Hosts three event lists (all, saved, local) as tabs of a view pager and sends filter queries to
 * whichever list is showing. setupViewPagerWithTabs makes the pages and a page listener that keeps
 * eventCategory in step with the selected tab. showEventFilterScreen reads that field when the
 * dialog reports a query. The saved and local pages are asked to load only when they are first
 * selected. The page fields and eventCategory are set in onCreateView, so showEventFilterScreen
 * relies on the view having been made.
 */
package com.galbeto.kafe.Views.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Adapters.FriendsFragmentPagerAdapter;
import com.galbeto.kafe.Listeners.EventQueryListener;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.EventFilterDialog;
import com.galbeto.kafe.Views.Fragments.EventFragments.AllEventsFragment;
import com.galbeto.kafe.Views.Fragments.EventFragments.LocalEventsFragment;
import com.galbeto.kafe.Views.Fragments.EventFragments.SavedEventsFragment;
import com.google.android.material.tabs.TabLayout;

public class CalendarListFragment extends Fragment {

    /**
     * The tab the user is on; the page listener maps position 0 to ALL, 1 to SAVED and 2 to LOCAL.
     */
    enum EventCategory {
        //dialog filter screen parameters will be depend on these enums
        ALL, SAVED, LOCAL
    }

    private EventCategory eventCategory;

    private SavedEventsFragment savedEventsFragment;
    private AllEventsFragment allEventsFragment;
    private LocalEventsFragment localEventsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pages are made anew with the view, so the child manager does not restore old ones
        // that the page fields would not point at.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager myViewPager = view.findViewById(R.id.viewPagerEvents);

        setupViewPagerWithTabs(tabLayout, myViewPager);

        // Reset to ALL each time the view is made, because a new pager opens on its first page.
        eventCategory = EventCategory.ALL;

        return view;
    }

    public void showEventFilterScreen() {
        EventFilterDialog dialog = new EventFilterDialog();
        dialog.setEventQueryListener(new EventQueryListener() {
            @Override
            public void onQueryCreated(String query) {

                // The same dialog query goes to a different list for each tab; saved and local get
                // a fixed flag placed before it, so a query q on the SAVED tab becomes
                // "&liked=true" followed by q.
                switch (eventCategory) {
                    case ALL:
                        allEventsFragment.getEvents(query);
                        break;
                    case SAVED:
                        savedEventsFragment.getEvents("&liked=true" + query);
                        break;
                    case LOCAL:
                        localEventsFragment.getEvents("&nearBy=true" + query);
                        break;
                }
            }
        });
        // Shown through the activity's manager, not through this fragment's child manager, which
        // holds the pages.
        dialog.show(getActivity().getSupportFragmentManager(), "Filter");
    }

    private void setupViewPagerWithTabs(TabLayout tabLayout, ViewPager myViewPager) {
        FriendsFragmentPagerAdapter adapter = new FriendsFragmentPagerAdapter(getChildFragmentManager());

        // New page instances are made each time the view is made; the fields must point at the
        // ones the adapter shows, since the filter and load calls go through these fields.
        allEventsFragment = new AllEventsFragment();
        savedEventsFragment = new SavedEventsFragment();
        localEventsFragment = new LocalEventsFragment();

        adapter.addFragment(allEventsFragment, getString(R.string.all));
        adapter.addFragment(savedEventsFragment, getString(R.string.saved));
        adapter.addFragment(localEventsFragment, getString(R.string.local));

        // A limit of 3 exceeds the two neighbours any of the three pages can have, so every page
        // stays created while the user switches tabs.
        myViewPager.setOffscreenPageLimit(3);
        myViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(myViewPager);


        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Page 0 gets no load call here; only its category is recorded.
                switch (position) {
                    case 0:
                        eventCategory = EventCategory.ALL;
                        break;
                    case 1:
                        eventCategory = EventCategory.SAVED;
                        // The request is sent only while the page's isFirstRequest flag is true,
                        // so revisiting the tab does not trigger it again from here.
                        if(savedEventsFragment.isFirstRequest)
                            savedEventsFragment.makeRequest();
                        break;
                    case 2:
                        eventCategory = EventCategory.LOCAL;
                        if(localEventsFragment.isFirstRequest)
                            localEventsFragment.makeRequest();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
