/*
 * Helper for the list page of the tutorial: it steps through t_flipper and fills an account card
 * with avatar, names, description, counts and an action button in the shared layout. initView
 * finds the views during the base constructor, and createAccount then builds fixed sample data.
 * bindView must be called after construction to show the data, as Tutorial does.
 */
package com.almeren.tutorial;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.almeren.models.TAccount;
import com.almeren.twitterizator.R;
import com.almeren.utils.Utils;

public class TutorialList extends TutorialBase {
    private ImageView avatarView;
    private TextView login;
    private TextView name;
    private TextView description;
    private TextView countFollowers;
    private TextView countFriends;
    private Button operationButton;

    private TAccount account;

    public TutorialList(LinearLayout layout, Context context) {
        super(layout, context);
        initFlipper(R.id.t_flipper);
        createAccount();
    }

    /**
     * Fixed values only; no stored account is read. The avatar string is handed to ImageLoader in
     * bindView.
     */
    private void createAccount() {
        account = new TAccount();
        account.name = "George Boosh";
        account.screen_name = "g_bushIII";
        account.description = "The man who dodged the flying shoe";
        account.countFollowers = 2192019;
        account.countFriends = 160214;
        account.avatar = "http://upload.wikimedia.org/wikipedia/commons/thumb/d/d4/George-W-Bush.jpeg/220px-George-W-Bush.jpeg";
    }

    @Override
    protected void initView() {
        // Runs from TutorialBase's constructor, before createAccount, so it only looks up views
        // and touches no account data.
        avatarView = (ImageView) layout.findViewById(R.id.avatar);
        login = (TextView) layout.findViewById(R.id.login);
        name = (TextView) layout.findViewById(R.id.name);
        description = (TextView) layout.findViewById(R.id.description);
        countFollowers = (TextView) layout.findViewById(R.id.countFollowers);
        countFriends = (TextView) layout.findViewById(R.id.countFriends);
        operationButton = (Button) layout.findViewById(R.id.operationButton);
    }

    @Override
    public void bindView() {
        // ImageLoader fetches the avatar in the background and sets it on avatarView using the
        // rounded display options from Utils.
        ImageLoader.getInstance().displayImage(account.avatar, avatarView, Utils.getRoundedDisplayImageOptions(0));

        login.setText(account.screen_name);
        name.setText(account.name);
        description.setText(account.description);

        // The counts are shown as plain digits, e.g. 160214, with no grouping.
        countFollowers.setText(String.valueOf(account.countFollowers));
        countFriends.setText(String.valueOf(account.countFriends));

        operationButton.setText("+");
    }
}
