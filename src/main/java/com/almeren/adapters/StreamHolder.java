/*
 * Builds and fills one timeline row. initView inflates the row layout once, looks up its child
 * views, applies the preferred font size and stores the holder as the view's tag, which is how
 * StreamAdapter.bindView finds it again. bindView rewrites shortened links to their expanded form,
 * renders the text as clickable spans, and fills the avatar, login and name from the adapter's
 * account, with the date taken from the status.
 */
package com.almeren.adapters;

import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.almeren.models.TAccount;
import com.almeren.twitterizator.MyClickableSpan;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;

public class StreamHolder extends BaseHolder {
    private StreamAdapter adapter;
    private TextView name;
    private TextView login;
    private TextView date;
    private TextView status;
    private ImageView avatar;

    public StreamHolder(StreamAdapter adapter) {
        this.adapter = adapter;
        // Context is set before initView because inflating the layout needs it.
        this.context = adapter.context;
        initView();
    }

    public StreamHolder() {
        super();
    }

    @Override
    public void initView() {
        if (view == null) {
            view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_stream_item, null);
        }

        avatar = (ImageView) view.findViewById(R.id.avatar);
        login = (TextView) view.findViewById(R.id.login);
        name = (TextView) view.findViewById(R.id.name);
        status = (TextView) view.findViewById(R.id.status);
        date = (TextView) view.findViewById(R.id.date);
        // Without LinkMovementMethod the clickable spans set in bindView would not react to taps.
        status.setMovementMethod(LinkMovementMethod.getInstance());

        int fontSize = Preferences.getFontSize(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        view.setTag(this);
    }

    public void bindView(Status tStatus) {
        TAccount account = adapter.getAccount();

        //change urls
        String text = tStatus.getText();
        // String.replace swaps every occurrence of each short URL, first for link entities and
        // then for media entities.
        for (URLEntity m : tStatus.getURLEntities())
            text = text.replace(m.getURL(), m.getExpandedURL());
        for (MediaEntity m : tStatus.getMediaEntities()){
            text = text.replace(m.getURL(), m.getExpandedURL());
        }

        status.setText(MyClickableSpan.getSpanned(context, text));
        // Avatar, login and name come from the adapter's account, so every row shows the same
        // account whatever the status author.
        ImageLoader.getInstance().displayImage(account.getAvatar(), avatar, Twitterizator.imageOptions);
        login.setText(account.getLogin());
        name.setText(account.name);
        date.setText(Utils.getDateTimeString(context, tStatus.getCreatedAt()));
    }
}
