package com.almeren.twitterizator;

import android.app.Application;

import com.almeren.data.DBManager;
import com.almeren.models.TProfile;
import com.almeren.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application. It opens the database, loads the active profile and sets up the image loader
 * and crash reporting once per process; the rest of the code reads the static fields below.
 */
public class Twitterizator extends Application {
    /**
     * Placeholder in the style of FBCore's app id; the Flurry stand-in sends nothing.
     */
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * Corner radius in pixels of the avatars shown in lists.
     */
    private static final int AVATAR_CORNER = 8;

    private static Twitterizator sSelf;

    public static DBManager db;
    /**
     * The active profile, the one whose local id Preferences.getProfileId holds. With no stored
     * profile it is an empty TProfile with id 0.
     */
    public static TProfile profile;
    /**
     * Display options for avatars in lists.
     */
    public static DisplayImageOptions imageOptions;

    public static Twitterizator getInstance() {
        return sSelf;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sSelf = this;

        // The database must exist before the profile is read, since TProfile reads through it.
        db = DBManager.inst(this);
        updateProfile();

        imageOptions = Utils.getRoundedDisplayImageOptions(AVATAR_CORNER);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(imageOptions)
                .build();
        ImageLoader.getInstance().init(config);

        FlurryWrapper.init(this, FLURRY_KEY);
    }

    /**
     * Reloads the active profile after Preferences.setProfileId.
     */
    public void updateProfile() {
        profile = new TProfile(this);
    }
}
