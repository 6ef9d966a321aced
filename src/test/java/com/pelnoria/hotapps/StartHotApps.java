/*
 * Walks the tab host through tabs 0 to 3 to print their labels, then returns to the chosen tab and
 * builds its activity from the tab spec's intent. For list screens it waits for rows and
 * background work and idles the main looper. It then prints the visible texts depth-first and
 * renders the decor view into a PNG.
 */
package com.pelnoria.hotapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, run by stubs/start against the stand-in server: launches the app as the
 * launcher does, then does the tab host's part and starts the chosen tab's activity (-Dtab=N,
 * default the current tab). Prints the tab labels and the texts on the tab's screen and writes
 * that screen to target/tab-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHotApps {

    @Test
    public void start() throws Exception {
        TabHost tabHost = Robolectric.setupActivity(TabbedHotListActivity.class).getTabHost();
        // The current tab is saved before the label loop moves the tab host.
        int current = tabHost.getCurrentTab();
        for (int i = 0; i < 4; i++) {
            tabHost.setCurrentTab(i);
            System.out.println("tab " + i + ": " + shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel());
        }
        // A non-numeric tab property makes parseInt throw.
        int tab = Integer.parseInt(System.getProperty("tab", String.valueOf(current)));
        tabHost.setCurrentTab(tab);
        Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
        // The activity class is resolved by name from the intent's component and built with that
        // intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        if (activity instanceof HotListActivity) {
            HotListActivity list = (HotListActivity) activity;
            TestServer.await(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
            TestServer.drainBackgroundTasks(); // the icon downloads
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = "target/tab-" + tab + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    private static void print(View view) {
        // isShown also checks ancestors, so texts in hidden views are skipped; empty texts are
        // skipped too, and only ViewGroups are descended into, in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
