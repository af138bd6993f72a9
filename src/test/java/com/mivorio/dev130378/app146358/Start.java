/*
 * Starts StationServer and FeedServer on their fixed ports and boots Activity000. It then resolves
 * the requested screen: a name found in home_classes is opened by clicking its home row, so its
 * intent carries what the home screen adds, and any other name becomes a class in the app's
 * package. After the host runs, the decor view is drawn into an ARGB bitmap and saved as a PNG,
 * and the visible texts are printed depth-first. Both servers are stopped in finally even if a
 * step fails.
 */
package com.mivorio.dev130378.app146358;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The README's start command: boots the app on its home screen, opens the screen named by
 * -Dscreen (a class name), writes a screenshot to -Dshot (default target/screenshot.png) and
 * prints the visible texts. Left out of the test run; run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        StationServer stations = StationServer.start(StationServer.PORT);
        FeedServer feeds = FeedServer.start(FeedServer.PORT);
        try {
            Host host = new Host();
            Activity000 home = Robolectric.setupActivity(Activity000.class);
            Activity shown = home;
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                // indexOf gives -1 for a screen not listed on the home screen, which selects the
                // fallback branch.
                int index = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(screen);
                Intent intent;
                if (index >= 0) {
                    ((ListView) home.findViewById(R.id.list)).performItemClick(null, index, index);
                    intent = shadowOf(home).getNextStartedActivity();
                } else {
                    // If no class has that name, Class.forName below throws
                    // ClassNotFoundException.
                    intent = new Intent().setClassName(home, home.getPackageName() + "." + screen);
                }
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                shown = Robolectric.buildActivity(type, intent).setup().get();
            }
            // host runs before and after a half-second pause, both before the window is drawn, so
            // the screenshot and texts reflect what those runs produced.
            host.run();
            Thread.sleep(500);
            host.run();

            View root = shown.getWindow().getDecorView();
            // The size comes from the decor view's layout; createBitmap throws
            // IllegalArgumentException if either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String shot = System.getProperty("shot", "target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + shown.getClass().getSimpleName() + " (screenshot " + shot + ")");
            printTexts(root);
        } finally {
            feeds.stop();
            stations.stop();
        }
    }

    private static void printTexts(View view)
    {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown())
            return;
        // Empty texts are skipped; children are visited in index order, so text prints in layout
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
