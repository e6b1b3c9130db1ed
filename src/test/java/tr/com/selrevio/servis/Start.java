/*
 * Launches whichever activity the manifest names as launcher, loading its class by name, and
 * prints that activity's title with the last URL its WebView loaded.
 */
package tr.com.selrevio.servis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android's launcher does and prints what it opened; run with mvn -q test -Dtest=Start. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the first child of the content frame; a
        // different layout nesting makes this cast fail.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println(activity.getTitle() + " opened " + shadowOf(web).getLastLoadedUrl());
    }
}
