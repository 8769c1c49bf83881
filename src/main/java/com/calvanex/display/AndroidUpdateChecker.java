/*
 * Checks a remote release catalog for a newer Android build and offers it in a dialog. check()
 * decides whether to run, a worker thread fetches the catalog with fetch() and filters it with
 * selectLatest(), and finish() runs back on the UI thread to show the result. The checking and
 * manualResult fields are shared between check() and finish() and are only touched on the UI
 * thread. A shared preference remembers the highest build already shown, so automatic checks do
 * not repeat the same dialog.
 */
package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects check() to be called on the UI thread, because finish() is posted back there and the two
 * share plain, unsynchronized fields.
 */
final class AndroidUpdateChecker {

    /**
     * Supplied twice: canPresent says whether a dialog may be shown now, and idle must also hold
     * for automatic checks.
     */
    interface Gate {

        boolean ready();
    }

    interface Presenter {

        void show(AlertDialog.Builder builder);
    }

    /**
     * A catalog entry that passed every filter in selectLatest(); url is the exact download
     * address that was checked.
     */
    static final class Release {

        final long build;
        final String version;
        final String url;

        Release(long build, String version, String url) {
            this.build = build;
            this.version = version;
            this.url = url;
        }
    }

    private static final String ENDPOINT =
            "https://www.display-vendor.example/api/display/releases/catalog";
    private static final String DOWNLOAD_URL =
            "https://www.display-vendor.example/api/display/releases/";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms between automatic checks.
     */
    private static final long AUTOMATIC_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * Two to four dot-separated numeric parts, each of 1–9 digits, so every part fits in an int
     * for compareVersions().
     */
    private static final String VERSION = "[0-9]{1,9}(\\.[0-9]{1,9}){1,3}";

    private final Activity activity;
    private final Gate canPresent;
    private final Gate idle;
    private final Presenter presenter;

    /**
     * Starts one interval in the past so the first automatic check passes: at elapsedRealtime
     * 5,000, 5,000 − (−86,400,000) ≥ 86,400,000.
     */
    private long lastAutomaticCheck = -AUTOMATIC_INTERVAL_MS;
    private boolean checking;
    /**
     * Whether finish() must report a result even when no update is found; it is raised if a manual
     * request arrives while an automatic check is running.
     */
    private boolean manualResult;

    AndroidUpdateChecker(Activity activity, Gate canPresent, Gate idle, Presenter presenter) {
        this.activity = activity;
        this.canPresent = canPresent;
        this.idle = idle;
        this.presenter = presenter;
    }

    void check(boolean manual) {
        if (checking) {
            if (manual) {
                // Joins the running check instead of starting a second one, so its outcome is
                // reported as if it were manual.
                manualResult = true;
                message("正在检查更新，请稍候。");
            }
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Gates are only consulted for automatic checks.
        boolean missedAutomaticCheck = !manual
                && canPresent.ready()
                && idle.ready()
                && now - lastAutomaticCheck >= AUTOMATIC_INTERVAL_MS;
        if (!manual && !missedAutomaticCheck) {
            return;
        }
        if (!manual) {
            // Only automatic checks advance the interval, so manual checks never delay the next
            // automatic one.
            lastAutomaticCheck = now;
        }
        checking = true;
        manualResult = manual;
        if (manual) {
            message("正在检查更新…");
        }
        new Thread(() -> {
            Release release = null;
            boolean failed = false;
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                long currentBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                release = selectLatest(fetch(), currentBuild, Build.VERSION.RELEASE);
            } catch (Exception exception) {
                // Any failure is reported the same way, whether from the package lookup, the
                // network, JSON parsing or an unrecognized system version.
                failed = true;
            }
            final Release result = release;
            final boolean requestFailed = failed;
            activity.runOnUiThread(() -> finish(result, requestFailed));
        }, "AndroidUpdateCheck").start();
    }

    private void finish(Release release, boolean failed) {
        // Read before clearing checking so that a manual request which joined the running check is
        // still honoured.
        boolean manual = manualResult;
        checking = false;
        // Results are dropped silently when no dialog may be shown, and automatic results are also
        // dropped when the app is not idle.
        if (!canPresent.ready() || (!manual && !idle.ready())) return;
        if (release == null) {
            if (manual) {
                presenter.show(new AlertDialog.Builder(activity)
                        .setTitle("检查更新")
                        .setMessage(failed ? "暂时无法检查更新，请检查网络后重试。" : "当前 Android 版本已是最新版本。")
                        .setPositiveButton("关闭", null));
            }
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("android_updates", Context.MODE_PRIVATE);
        long reminded = preferences.getLong("reminded", 0L);
        // Automatic checks stay quiet for a build that was already shown; manual checks always
        // show it.
        if (!manual && reminded >= release.build) return;
        presenter.show(new AlertDialog.Builder(activity)
                .setTitle("发现 Android 更新")
                .setMessage("版本 " + release.version + "（" + release.build + "）\n下载后，按系统提示安装。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (dialog, which) -> openDownload(release)));
        // The stored build only ever rises, so showing an older release never lowers it.
        if (release.build > reminded) {
            preferences.edit().putLong("reminded", release.build).apply();
        }
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private void openDownload(Release release) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.url)));
        } catch (ActivityNotFoundException exception) {
            message("无法打开下载，请稍后重试。");
        }
    }

    /**
     * Returns the highest-build asset that passes every filter, or null if none does; when builds
     * tie, the first asset is kept.
     */
    static Release selectLatest(JSONObject catalog, long installedBuild, String systemVersion)
            throws Exception {
        JSONArray assets = catalog.getJSONArray("assets");
        String deviceVersion = systemVersion;
        // A bare major version such as "14" becomes "14.0" so that it matches VERSION, which needs
        // at least two parts.
        if (deviceVersion.matches("[0-9]{1,9}")) deviceVersion += ".0";
        if (!deviceVersion.matches(VERSION)) {
            throw new IllegalArgumentException("Unrecognized Android version");
        }
        Release newest = null;
        for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.optJSONObject(index);
            if (asset == null) continue;
            if (!"android".equals(asset.optString("os"))
                    || !"universal".equals(asset.optString("arch"))) {
                continue;
            }
            long build = asset.optLong("build");
            long id = asset.optLong("id");
            String version = asset.optString("version");
            String minOS = asset.optString("minOS");
            String url = asset.optString("url");
            // Skips assets that are not newer, have no positive id, point anywhere but the
            // expected base + id + "/download", need a newer OS, or lack a valid version, a
            // positive length or a 64-character lowercase hex sha256.
            if (build <= installedBuild
                    || id <= 0L
                    || !url.equals(System.getProperty("display.update.download", DOWNLOAD_URL) + id + "/download")
                    || !minOS.matches(VERSION)
                    || compareVersions(minOS, deviceVersion) > 0
                    || !version.matches(VERSION)
                    || asset.optLong("length") <= 0L
                    || !asset.optString("sha256").matches("[0-9a-f]{64}")) {
                continue;
            }
            if (newest == null || build > newest.build) {
                newest = new Release(build, version, url);
            }
        }
        return newest;
    }

    /**
     * Missing trailing parts count as zero, so "13" equals "13.0", and minOS "12.1" against device
     * "12.0" gives 1, which rejects the asset.
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        int count = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < count; index++) {
            int leftValue = index < leftParts.length ? Integer.parseInt(leftParts[index]) : 0;
            int rightValue = index < rightParts.length ? Integer.parseInt(rightParts[index]) : 0;
            if (leftValue != rightValue) return Integer.compare(leftValue, rightValue);
        }
        return 0;
    }

    private static JSONObject fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("display.update.catalog", ENDPOINT)).openConnection();
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Catalog unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each write, so the body never exceeds 256 KiB (262,144 bytes)
                    // in memory.
                    if (output.size() + count > 256 * 1024) {
                        throw new IOException("Catalog too large");
                    }
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
