package com.garteren.keekdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as it joins itself: KeekDownloaderActivity with DownloaderFragment, bound to
 * DownloaderService. Run alone, this class starts the app: mvn test -Dtest=KeekDownloaderActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class KeekDownloaderActivityTest {
    private Application application = null;
    private DownloaderService service = null;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, DownloaderService.class);
        service = Robolectric.buildService(DownloaderService.class, intent).create().get();
        // the host's part: hand the service's binder to bindService
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DownloaderService.class), service.onBind(intent));
    }

    private KeekDownloaderActivity start(final Intent intent) {
        KeekDownloaderActivity activity = Robolectric.buildActivity(KeekDownloaderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void download(final KeekDownloaderActivity activity, final String url) {
        ((EditText)activity.findViewById(R.id.editText_url)).setText(url);
        activity.findViewById(R.id.button_download).performClick();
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
        assertEquals(Uri.parse("http://www.keek.com"), intent.getData());
    }

    @Test
    public void pasteFollowsTheClipboard() {
        KeekDownloaderActivity activity = start(null);
        assertFalse(activity.findViewById(R.id.button_paste).isEnabled());
        ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("url", "https://www.keek.com/keek/abc"));
        assertTrue(activity.findViewById(R.id.button_paste).isEnabled());
        activity.findViewById(R.id.button_paste).performClick();
        assertEquals("https://www.keek.com/keek/abc", ((EditText)activity.findViewById(R.id.editText_url)).getText().toString());
    }

    @Test
    public void viewIntentFillsTheField() {
        KeekDownloaderActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.keek.com/keek/abc")));
        assertEquals("https://www.keek.com/keek/abc", ((EditText)activity.findViewById(R.id.editText_url)).getText().toString());
    }
}
