/*
 * Tests AndroidUpdateChecker in two parts: which catalog entries selectLatest accepts as a
 * release, and when automatic checks run and announce one. The catalog test starts from asset(),
 * which is valid by default, and changes one field per case. The schedule test serves a newer
 * release through StandIns and collects dialog builders in a list instead of showing them. The
 * checker fetches on a thread named AndroidUpdateCheck, which settle joins before running the main
 * looper.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AndroidUpdateChecker: which catalog entries count as a release, and when automatic checks run
 * and announce one.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateRulesTest {
    private static JSONObject asset(long build, long id) throws JSONException {
        String base = System.getProperty("display.update.download", "https://www.display-vendor.example/api/display/releases/");
        // Each URL is the base followed by the id and /download, so id and URL agree unless a case
        // changes one of them; sha256 is 64 lower-case hex characters.
        return new JSONObject().put("os", "android").put("arch", "universal").put("build", build).put("id", id)
                .put("version", "1.2." + build).put("minOS", "8.0").put("url", base + id + "/download")
                .put("length", 1000).put("sha256", "0123456789abcdef".repeat(4));
    }

    private static JSONObject catalog(JSONObject... assets) throws JSONException {
        return new JSONObject().put("assets", new JSONArray(List.of(assets)));
    }

    @Test public void catalogKeepsOnlyValidNewerAndroidReleasesAndPicksTheHighestBuild() throws Exception {
        // Each pair overrides one field of a valid asset with build 102 and id 1, checked against
        // current build 101 on Android 15: build 101 is not newer, a URL with id 2 no longer
        // matches id 1, "8" is refused even though it is below 15, "15.0.1" is above the device,
        // and upper-case hex is refused.
        Object[][] invalid = { { "os", "ios" }, { "arch", "arm64" }, { "build", 101 }, { "id", 0 },
                { "url", asset(102, 2).getString("url") }, { "minOS", "8" }, { "minOS", "15.0.1" },
                { "version", "1.2.3.4.5" }, { "length", 0 }, { "sha256", "0123456789ABCDEF".repeat(4) } };
        for (Object[] field : invalid) {
            assertNull(field[0] + "=" + field[1], AndroidUpdateChecker.selectLatest(
                    catalog(asset(102, 1).put((String) field[0], field[1])), 101, "15"));
        }
        // Two assets share build 105; the first one listed, id 2, is the one kept.
        AndroidUpdateChecker.Release release = AndroidUpdateChecker.selectLatest(
                catalog(asset(103, 1), asset(105, 2), asset(105, 3), asset(104, 4)), 101, "15");
        assertEquals(105, release.build);
        assertTrue(release.url.endsWith("/2/download"));
        // A device version of one number counts as N.0, equal to a minimum of N.0.0.
        assertEquals(102, AndroidUpdateChecker.selectLatest(catalog(asset(102, 1).put("minOS", "15.0.0")), 101, "15").build);
        // A device version that is not numeric throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> AndroidUpdateChecker.selectLatest(catalog(asset(102, 1)), 101, "Baklava"));
        // A catalog without an "assets" array throws JSONException.
        assertThrows(JSONException.class, () -> AndroidUpdateChecker.selectLatest(new JSONObject(), 101, "15"));
    }

    /** Waits for the running check's fetch and runs its result on the main thread. */
    private static void settle() throws InterruptedException {
        // Joins each thread with that name for up to 15 s, so the fetch has finished before the
        // main looper runs what it posted back.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AndroidUpdateCheck")) thread.join(15_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void automaticChecksRunWhenIdleOnceADayAndAnnounceEachBuildOnce() throws Exception {
        StandIns.start();
        StandIns.updates.mode = "newer";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array, so the lambda below reads whatever value the test sets later.
        boolean[] idle = { false };
        List<AlertDialog.Builder> shown = new ArrayList<>();
        // The last argument receives each announcement's builder, so the test counts announcements
        // instead of showing dialogs.
        AndroidUpdateChecker checker = new AndroidUpdateChecker(activity, () -> true, () -> idle[0], shown::add);
        // false marks an automatic check; check(true) at the end is Help's check.
        checker.check(false);
        settle();
        assertEquals(0, shown.size());
        // Not idle, so the day's check was not used up.
        idle[0] = true;
        checker.check(false);
        settle();
        assertEquals(1, shown.size());
        // Even with the announced build forgotten, the next automatic check waits a day.
        activity.getSharedPreferences("android_updates", Context.MODE_PRIVATE).edit().clear().commit();
        checker.check(false);
        settle();
        assertEquals(1, shown.size());
        // Advancing the looper's clock by a day lets the next automatic check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        checker.check(false);
        settle();
        assertEquals(2, shown.size());
        // A day later the same build is not announced again, but Help's check shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        checker.check(false);
        settle();
        assertEquals(2, shown.size());
        checker.check(true);
        settle();
        assertEquals(3, shown.size());
    }
}
