/*
 * Shows chats, likes and visitors as three tabs of a view pager owned by this fragment's child
 * manager. onCreateView builds the pages through setupViewPagerWithTabs and can jump to the likes
 * tab when the SHOULD_OPEN_LIKES argument is true. On every tab change the page listener hides the
 * floating buttons of the likes and visitors pages. Moving to tab 1 or 2 also turns off chat
 * selection and the shared options mode, and those two pages load on their first visit. The public
 * methods act on the page fields, which exist only after the view has been made.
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
import com.galbeto.kafe.Helpers.UIComponentManager;
import com.galbeto.kafe.R;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.ChatsFragment;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.LikesFragment;
import com.galbeto.kafe.Views.Fragments.ChatListFragments.VisitorsFragment;
import com.google.android.material.tabs.TabLayout;

public class ChatsListFragment extends Fragment {

    /**
     * Argument key; a true boolean stored under it makes the view open on the likes tab, index 1.
     */
    public static final String SHOULD_OPEN_LIKES = "open_likes";

    private FragmentManager fragmentManager;

    private ViewPager viewPager;

    private ChatsFragment chatsFragment;
    private LikesFragment likesFragment;
    private VisitorsFragment visitorsFragment;

    /**
     * Becomes true only after the pager and its pages are set up, and nothing here sets it back to
     * false.
     */
    public boolean isViewCreated = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The pager adapter is built on this fragment's child manager, so the pages belong to it.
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
        Bundle bundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPagerChat);

        setupViewPagerWithTabs(tabLayout, viewPager);

        // This must run after setupViewPagerWithTabs, because viewPager and its page listener are
        // only set there, and once the pager has laid out its pages, which the listener uses.
        if(bundle != null && bundle.getBoolean(SHOULD_OPEN_LIKES, false)) {
            viewPager.post(() -> setCurrentTab(1));
        }

        isViewCreated = true;

        return view;
    }

    private void setupViewPagerWithTabs(TabLayout tabLayout, ViewPager myViewPager) {
        FriendsFragmentPagerAdapter adapter = new FriendsFragmentPagerAdapter(fragmentManager);

        chatsFragment = new ChatsFragment();
        likesFragment = new LikesFragment();
        visitorsFragment = new VisitorsFragment();

        adapter.addFragment(chatsFragment, getString(R.string.chats));
        adapter.addFragment(likesFragment, getString(R.string.likes));
        adapter.addFragment(visitorsFragment, getString(R.string.visitors));

        myViewPager.setOffscreenPageLimit(3);
        myViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(myViewPager);

        myViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs before the switch, so even returning to the chats tab hides both buttons.
                hideFabs();
                switch (position) {
                    case 0:

                        break;
                    case 1:
                        // Leaving the chats tab ends any message selection, so the options mode
                        // and the adapter's selection are cleared together.
                        UIComponentManager.getInstance().disableOptionsMode();
                        chatsFragment.getAdapter().disableSelection();
                        // Requests only while the page reports that no first request has been
                        // made, so revisits do not reload it from here.
                        if(likesFragment.isFirstRequest())
                            likesFragment.makeRequests();
                        break;
                    case 2:
                        UIComponentManager.getInstance().disableOptionsMode();
                        chatsFragment.getAdapter().disableSelection();
                        if(visitorsFragment.isFirstRequest())
                            visitorsFragment.makeRequest();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The page fields are null until the first view is made, which is why each is checked before
     * use.
     */
    public void hideFabs() {
        /* ON TAB CHANGED */
        if(visitorsFragment != null) {
            visitorsFragment.hideFAB();
        }
        if(likesFragment != null) {
            likesFragment.hideFAB();
        }
    }

    /**
     * Does nothing until onCreateView has stored the pager; index 1 is the likes tab.
     */
    public void setCurrentTab(int currentTab) {
        if(viewPager != null) {
            viewPager.setCurrentItem(currentTab);
        }
    }

    /**
     * Selection is cleared after deleting, so the chat list leaves selection mode.
     */
    public void deleteMessages() {
        chatsFragment.deleteMessages();

        disableOptions();
    }

    /**
     * Clears only the adapter's selection; the options mode held by UIComponentManager is left as
     * it is.
     */
    public void disableOptions() {
        chatsFragment.getAdapter().disableSelection();
    }
}
