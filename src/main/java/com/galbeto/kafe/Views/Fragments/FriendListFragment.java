/*
 * Presents four friend lists (all, online, new, nearby) as tabs of a view pager built on this
 * fragment's child manager. setupViewPagerWithTabs makes the pages and a page listener. The
 * listener asks the online, new and nearby pages to load the first time each one is selected, and
 * the all page gets no call from it. refreshData reloads all four at once through the page fields,
 * which are set only in onCreateView.
 */
package com.galbeto.kafe.Views.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.galbeto.kafe.Adapters.FriendsFragmentPagerAdapter;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.AllFriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.NearbyFriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.NewOnlineFriendListFragment;
import com.galbeto.kafe.Views.Fragments.FriendListFragments.OnlineFriendListFragment;
import com.google.android.material.tabs.TabLayout;

public class FriendListFragment extends Fragment {

    private FragmentManager fragmentManager;

    private NearbyFriendListFragment nearbyFriendListFragment;
    private AllFriendListFragment allFriendListFragment;
    private OnlineFriendListFragment onlineFriendListFragment;
    private NewOnlineFriendListFragment newOnlineFriendListFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        fragmentManager = getChildFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pages are made anew with the view, so the child manager does not restore old ones
        // that the page fields would not point at.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);


        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        ViewPager viewPager = view.findViewById(R.id.viewPager);


        setupViewPagerWithTabs(tabLayout, viewPager);

        return view;
    }

    private void setupViewPagerWithTabs(TabLayout tabLayout, ViewPager viewPager) {
        // The adapter uses this fragment's child manager, which is captured in onAttach.
        FriendsFragmentPagerAdapter adapter = new FriendsFragmentPagerAdapter(fragmentManager);


        // The fields are made in a different order from the tabs; the addFragment calls below fix
        // the positions as 0 all, 1 online, 2 new and 3 nearby, and the listener's cases follow
        // them.
        nearbyFriendListFragment = new NearbyFriendListFragment();
        allFriendListFragment = new AllFriendListFragment();
        onlineFriendListFragment = new OnlineFriendListFragment();
        newOnlineFriendListFragment = new NewOnlineFriendListFragment();

        adapter.addFragment(allFriendListFragment, getString(R.string.all));
        adapter.addFragment(onlineFriendListFragment, getString(R.string.online));
        adapter.addFragment(newOnlineFriendListFragment, getString(R.string.u_new));
        adapter.addFragment(nearbyFriendListFragment, getString(R.string.nearby));

        viewPager.setAdapter(adapter);
        // With four pages, a limit of 4 covers the up to three neighbours of any page, so no page
        // is destroyed while switching tabs.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setupWithViewPager(viewPager);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions match the addFragment order above, so reordering the tabs means
                // changing these cases too.
                switch (position) {
                    case 0:
                        break;
                    case 1:
                        // The request is sent only while the page's isFirstRequest flag is true,
                        // so selecting the tab again triggers nothing here once the flag is false.
                        if(onlineFriendListFragment.isFirstRequest)
                           onlineFriendListFragment.makeRequest();
                        break;
                    case 2:
                        if(newOnlineFriendListFragment.isFirstRequest)
                            newOnlineFriendListFragment.makeRequest();
                        break;
                    case 3:
                        if(nearbyFriendListFragment.isFirstRequest)
                            nearbyFriendListFragment.makeRequest();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Asks every page to fetch again, whichever tab is showing; it needs the view to have been
     * made, because the page fields are null before that.
     */
    public void refreshData() {
        nearbyFriendListFragment.getNearbyUsers(true);
        allFriendListFragment.getAllUsers(true, true);
        onlineFriendListFragment.getOnlineUsers(true);
        newOnlineFriendListFragment.getNewUsers(true);
    }
}
