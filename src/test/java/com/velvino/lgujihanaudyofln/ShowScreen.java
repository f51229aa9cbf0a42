package com.velvino.lgujihanaudyofln;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player screen whose launcher entry names -Dscreen (720832bb46, a1f597ec38,
 * 70da974000 or 8cb9c2d918) under Robolectric, as a tap on its icon would, and prints what it
 * shows. Its name keeps it out of the test suite: README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "720832bb46");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(main, 0)) {
            if (!info.activityInfo.name.endsWith(screen)) continue;
            Intent launch = new Intent(main).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            Host.until(() -> !Host.texts(content).isEmpty() && Host.settled());
            View grid = content.getChildAt(0);
            System.out.println(info.activityInfo.name + ": \"" + activity.getTitle() + "\", "
                    + grid.getWidth() + "x" + grid.getHeight() + " px");
            for (String track : Host.texts(content)) System.out.println("  [" + track + "]");
            return;
        }
        fail("No launcher entry ends with " + screen);
    }
}
