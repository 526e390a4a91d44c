/*
 * Runs the whole app under Robolectric: the activity with its fragment, bound to a
 * DownloaderService instance the test controls. Pages are served over HTTPS by KeekSite from a
 * temporary folder. setUp registers the service's binder so the activity's bindService reaches
 * this instance. Because Robolectric only records started services, runService passes the download
 * intent to onStartCommand by hand. awaitDialog then pumps the main looper until the result dialog
 * appears. Tests cover input checks, the clipboard, view intents, and a full download with play or
 * retry.
 */
package com.garteren.keekdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import keeksite.KeekSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as it joins itself: KeekDownloaderActivity with DownloaderFragment, bound to
 * DownloaderService, downloading from the keek stand-in in stubs/. Run alone, this class starts the
 * app: mvn test -Dtest=KeekDownloaderActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class KeekDownloaderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application application = null;
    private DownloaderService service = null;
    private HttpsServer site = null;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, DownloaderService.class);
        // The service is built here rather than by the framework, so the test can feed it intents
        // and read its stats through the binder later.
        service = Robolectric.buildService(DownloaderService.class, intent).create().get();
        // the host's part: hand the service's binder to bindService
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DownloaderService.class), service.onBind(intent));
    }

    @After
    public void tearDown() {
        if (site != null) {
            site.stop(0);
        }
    }

    private KeekDownloaderActivity start(final Intent intent) {
        KeekDownloaderActivity activity = Robolectric.buildActivity(KeekDownloaderActivity.class, intent).setup().get();
        // Runs anything the activity posted to the main looper during setup, such as binding,
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void download(final KeekDownloaderActivity activity, final String url) {
        ((EditText)activity.findViewById(R.id.editText_url)).setText(url);
        activity.findViewById(R.id.button_download).performClick();
    }

    /** hands the next download intent that the app started to the service, as Android would */
    private Intent runService() {
        Intent intent = shadowOf(application).getNextStartedService();
        // Skips started-service intents that carry no URL, so only a download request reaches
        // onStartCommand. At least one such intent must have been started.
        while (intent.getData() == null) {
            intent = shadowOf(application).getNextStartedService();
        }
        // Passes flags 0 and start id 1, as a first start would.
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        // Gives the download up to 20 seconds. Each round advances the main looper by 100 ms and
        // sleeps 20 ms of real time, so work on other threads can post the dialog.
        long deadline = System.currentTimeMillis() + 20000L;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20L);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // If the deadline passes with no dialog, the test fails here.
        assertNotNull(dialog);
        return dialog;
    }

    private void click(final AlertDialog dialog, final int which) {
        dialog.getButton(which).performClick();
        // The click's handler may post work, so the looper is drained before the test checks what
        // it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** writes a page with these tags (SITE for the stand-in's https address) and gives its http address */
    private String page(final String name, final String tags) throws Exception {
        if (site == null) {
            site = KeekSite.start(folder.getRoot());
        }
        String address = "www.keek.com:" + site.getAddress().getPort();
        Files.write(new File(folder.getRoot(), name).toPath(),
                ("<html><head>" + tags.replace("SITE", "https://" + address) + "</head></html>").getBytes("UTF-8"));
        // The address handed back is http while the server only speaks https. The download test
        // checks that the app turns it into https.
        return "http://" + address + "/" + name;
    }

    @Test
    public void startsAndShowsTheScreen() {
        KeekDownloaderActivity activity = start(null);
        assertTrue(activity.findViewById(R.id.editText_url).isShown());
        assertTrue(activity.findViewById(R.id.button_download).isShown());
    }

    @Test
    public void downloadAsksForAnHttpAddress() {
        KeekDownloaderActivity activity = start(null);
        // An empty field and a non-http scheme such as ftp each get their own toast.
        download(activity, "");
        assertEquals(activity.getString(R.string.please_input_url), ShadowToast.getTextOfLatestToast());
        download(activity, "ftp://www.keek.com/keek/abc");
        assertEquals(activity.getString(R.string.please_input_valid_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToKeekOpensTheSite() {
        KeekDownloaderActivity activity = start(null);
        activity.findViewById(R.id.button_go_to).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The button opens the site's plain http home page in a viewer.
        assertEquals(Uri.parse("http://www.keek.com"), intent.getData());
    }

    @Test
    public void pasteFollowsTheClipboard() {
        KeekDownloaderActivity activity = start(null);
        // The paste button is disabled while the clipboard is empty and becomes enabled once a
        // clip is set, without any other action.
        assertFalse(activity.findViewById(R.id.button_paste).isEnabled());
        ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("url", "https://www.keek.com/keek/abc"));
        assertTrue(activity.findViewById(R.id.button_paste).isEnabled());
        activity.findViewById(R.id.button_paste).performClick();
        assertEquals("https://www.keek.com/keek/abc", ((EditText)activity.findViewById(R.id.editText_url)).getText().toString());
    }

    @Test
    public void viewIntentFillsTheField() {
        // A VIEW intent's data goes straight into the URL field.
        KeekDownloaderActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.keek.com/keek/abc")));
        assertEquals("https://www.keek.com/keek/abc", ((EditText)activity.findViewById(R.id.editText_url)).getText().toString());
    }

    @Test
    public void downloadsTheVideoOfAPageAndPlaysIt() throws Exception {
        byte[] video = "not really a video, but its bytes".getBytes("UTF-8");
        Files.write(new File(folder.getRoot(), "video.mp4").toPath(), video);
        String url = page("page.html", "<meta name=\"twitter:player:stream\" content=\"SITE/video.mp4\">");
        KeekDownloaderActivity activity = start(null);
        download(activity, url);
        // The intent passed to the service must carry the same page with "http:" rewritten to
        // "https:".
        assertEquals(url.replace("http:", "https:"), runService().getDataString());

        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.the_video_downloaded), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        File file = new File(play.getData().getPath());
        assertEquals("keek videos", file.getParentFile().getName());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertEquals(1, ((DownloaderService.LocalBinder)service.onBind(null)).getStats().getFinished());
    }

    @Test
    public void aPageWithoutVideoFailsAndRetries() throws Exception {
        KeekDownloaderActivity activity = start(null);
        // The page has only a description tag and no video tag, so the download must fail.
        download(activity, page("empty.html", "<meta name=\"description\" content=\"no video\">"));
        Intent first = runService();

        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.failed_download_video), shadowOf(dialog).getMessage());
        // The failure must be counted once in the service's stats.
        assertEquals(1, ((DownloaderService.LocalBinder)service.onBind(null)).getStats().getFailed());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The failure dialog's positive button is a retry, and it must start the service again
        // with the same URL.
        assertEquals(first.getData(), shadowOf(application).getNextStartedService().getData());
    }
}
