package com.almeren.twitterizator;

import com.almeren.data.DBManager;
import com.almeren.models.TProfile;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

/**
 * The app's own Application for tests. Robolectric runs every test in one process, while the app
 * keeps its database, profile and review prompt in static fields made for a single process life:
 * they are cleared first, then the app starts as it does on the phone.
 */
public class TestTwitterizator extends Twitterizator {
    @Override
    public void onCreate() {
        clear(DBManager.class, "sSelf");
        clear(Review.class, "self");
        TProfile.self = null;
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
