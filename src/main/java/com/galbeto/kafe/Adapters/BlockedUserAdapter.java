/*
 * Shows a list of users, each row with avatar, name, location and a checkbox, and keeps each row's
 * tick on its User's selected flag so the choice survives row recycling. getView binds a row and
 * attaches a listener that writes checkbox changes back to that user. selectAll and deselectAll
 * set every flag and redraw, and getSelectedIds and getSelectedUsers read the flags back in list
 * order. The list passed in is held as is, so changes to it show after the next redraw.
 */
package com.galbeto.kafe.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbeto.kafe.Models.User;
import com.galbeto.kafe.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class BlockedUserAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater lInflater;
    private List<User> users;

    public BlockedUserAdapter(List<User> users, Context mContext) {
        this.users = users;
        this.mContext = mContext;
        lInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays with a user only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final User user = users.get(position);
        // A recycled row is reused as is; only a null convertView is inflated, and it is not
        // attached to the parent here.
        if (view == null)
            view = lInflater.inflate(R.layout.blocked_user_item, parent, false);

        CircleImageView circleImageView = view.findViewById(R.id.tvAvatar);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvLoc = view.findViewById(R.id.tvLocation);
        tvName.setText(user.getName());
        // City and country are joined with a comma, e.g. "Lyon" and "France" give "Lyon, France";
        // when both are empty the text is ", " but the lines below hide it.
        tvLoc.setText(user.getCity() + ", " + user.getCountry());
        List<String> images = user.getImagesUrls();
        // Only the first image URL is used as the avatar; a user with no images gets no load here.
        if (images.size() > 0)
            Glide.with(mContext)
                    .load(images.get(0))
                    .into(circleImageView);
        final CheckBox checkBox = view.findViewById(R.id.blockCheckBox);
        // A new listener replaces the one left by the row's previous user, so ticks always reach
        // the user now shown.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBox.setChecked(buttonView.isChecked());
                user.setSelected(buttonView.isChecked());
            }
        });

        /** Hide empty views */
        view.findViewById(R.id.icLoc).setVisibility(user.getCity().isEmpty() && user.getCountry().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        view.findViewById(R.id.tvLocation).setVisibility(user.getCity().isEmpty() && user.getCountry().isEmpty() ? View.INVISIBLE : View.VISIBLE);

        // Because the listener is already attached, this also stores the shown state on the user.
        // selectAll has marked every user already, so a row unticked since stays unticked.
        checkBox.setChecked(user.isSelected());
        return view;
    }

    /**
     * Marks every user, drawn or not, and redraws.
     */
    public void selectAll() {
        for (User user : users) {
            user.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears every user and redraws.
     */
    public void deselectAll() {
        for (User user : users) {
            user.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Collects ids of flagged users in list order; the result is empty when none are flagged or
     * the list is empty.
     */
    public List<String> getSelectedIds() {
        List<String> selectedIds = new ArrayList<>();
        for (User item : users) {
            if (item.isSelected()) {
                selectedIds.add(item.getUserId());
            }
        }
        return selectedIds;
    }

    /**
     * Same scan as getSelectedIds, but returns the User objects themselves.
     */
    public List<User> getSelectedUsers() {
        List<User> selectedUsers = new ArrayList<>();
        for (User item : users) {
            if (item.isSelected()) {
                selectedUsers.add(item);
            }
        }
        return selectedUsers;
    }
}
