/*
 * Runs the app's start path under Robolectric. On a first start it shows the guide and then login;
 * once signed in it shows the main screen, which then offers an update. It also uploads and
 * deletes a crash report saved by an earlier run. Server state (users, the newest release,
 * uploaded files) is set or read through the replacement server's Store. waitFor is used wherever
 * the result comes after a server call or a later layout pass.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: `mvn -B test -Dtest=StartAppTest` prints each screen that it reaches. */
public class StartAppTest extends AppTestBase {

    @Test
    public void firstStartShowsTheGuideThenLogin() throws Exception {
        Activity guide = startApp();
        assertTrue(guide instanceof GuideActivity);
        final ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // ViewPager keeps as children only the pages near the current one, so on the first page no
        // child shows a visible btn_start. After setCurrentItem(3), the last of the four pages is
        // laid out and its button shows.
        assertNull(visibleStartButton(pager));
        pager.setCurrentItem(3, false);
        waitFor(() -> visibleStartButton(pager) != null);
        visibleStartButton(pager).performClick();
        assertTrue(startNext() instanceof LoginActivity);

        // A second start goes straight to LoginActivity, so the guide is shown only until its
        // start button has been clicked once.
        assertTrue(startApp() instanceof LoginActivity);
    }

    @Test
    public void signedInStartOpensTheMainScreenAndOffersAnUpdate() throws Exception {
        // Marks the guide as seen, so the start goes past it.
        app.getSharedPreferences("settings", 0).edit().putBoolean("isFirstIn", false).commit();
        newUser("13800000001", "跑友");
        signIn("13800000001");
        // checkUpdate answers hasUpdate=1 when the newest version is greater than the version
        // param sent. Version 20 must therefore be above the app's own version, or no dialog
        // comes.
        server.store.newest.version = 20;

        assertTrue(startApp() instanceof MainActivity);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aCrashReportIsUploadedAndDeletedOnTheNextStart() throws Exception {
        Method save = CrashHandler.class.getDeclaredMethod("saveCrashReport", Throwable.class);
        // saveCrashReport is private; it writes the report under the app's files dir and returns
        // the file's name.
        save.setAccessible(true);
        final String name = (String) save.invoke(CrashHandler.getInstance(), new IllegalStateException("boom"));
        final File report = new File(app.getFilesDir(), name);
        assertTrue(report.exists());

        // A second onCreate reruns the start-up work in the same process; the report file's
        // removal marks the end of its upload.
        app.onCreate();
        waitFor(() -> !report.exists());
        // Every uploaded file must be this report, under a path ending in its name and holding the
        // exception's trace.
        for (Map.Entry<String, byte[]> file : server.store.files.entrySet()) {
            assertTrue(file.getKey().endsWith("/" + name));
            assertTrue(new String(file.getValue()).contains("java.lang.IllegalStateException: boom"));
        }
        // Without this check the loop above would also pass when nothing was uploaded.
        assertFalse(server.store.files.isEmpty());
    }

    /**
     * Returns the first child page whose btn_start is visible, or null. Every page layout must
     * contain btn_start.
     */
    private static View visibleStartButton(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_start);
            if (button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        return null;
    }
}
