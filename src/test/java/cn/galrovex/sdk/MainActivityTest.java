/*
 * Checks that the package's launcher intent resolves to MainActivity, then starts that activity
 * from the same intent. It then inspects the content view and the support action bar.
 */
package cn.galrovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithItsLayoutUnderTheActionBar() {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher entry, and the next line would then
        // throw.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame holds only what setContentView added. getClass is compared exactly, so
        // a FrameLayout subclass would fail.
        assertEquals(1, content.getChildCount());
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue(actionBar.isShowing());
        assertEquals(activity.getString(R.string.app_name), actionBar.getTitle());
    }
}
