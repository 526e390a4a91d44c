/*
 * Screen for entering a page URL, taking it from a view intent, the clipboard or typing, and
 * handing it to DownloaderService as a started-service request. The fragment binds to the service
 * while resumed, registers itself as the callback, and keeps the binder in a static field that the
 * static BusyDialog polls once a second for byte counts. The service calls downloadFinished or
 * downloadError on its worker thread; both move to the UI thread, dismiss the busy dialog and show
 * a result dialog. Unbinding in onPause clears the callback, so the service holds a finished
 * result until the fragment resumes and registers again.
 */
package com.garteren.keekdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class DownloaderFragment extends Fragment 
implements View.OnClickListener, DownloaderService.DownloaderCallback, ClipboardManager.OnPrimaryClipChangedListener {

    /**
     * Static so the static nested BusyDialog, which has no reference to this fragment, can read
     * download stats; null while unbound, and it stops the dialog's polling.
     */
    private static DownloaderService.LocalBinder localBinder = null;

private KeekDownloaderActivity activity = null;
private ViewGroup v = null;
private EditText editUrl = null;
private Button pasteButton = null;

@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (KeekDownloaderActivity)activity;
}

@Override
public void onPause() {
    super.onPause();
    if (localBinder != null) {
        // Clearing the callback first means the service waits in getCallback instead of calling
        // into a paused fragment; the result is delivered after onResume binds again.
        localBinder.setCallback(null);
    }
    activity.unbindService(serviceConnection);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // unregister OnPrimaryClipChangeListener
        ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.removePrimaryClipChangedListener(this);
    }
}

@Override
public void onResume() {
    super.onResume();

    Intent service = new Intent(activity, DownloaderService.class);
    // Binding also creates the service if it is not running, so stats can be read before any
    // download has started.
    activity.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        // register OnPrimaryClipChangeListener
        ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.addPrimaryClipChangedListener(this);

        // refresh the paste button for clipboard changes made while paused
        onPrimaryClipChanged();
    }
}
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    v = (ViewGroup)inflater.inflate(R.layout.tab_downloader, container, false);
    Button downloadButton = (Button)v.findViewById(R.id.button_download);
    downloadButton.setOnClickListener(this);

    Button goToButton = (Button)v.findViewById(R.id.button_go_to);
    goToButton.setOnClickListener(this);

    pasteButton = (Button)v.findViewById(R.id.button_paste);
    pasteButton.setOnClickListener(this);

    editUrl = (EditText)v.findViewById(R.id.editText_url);

    // Runs after the layout is inflated because handleIntent looks the text field up through v.
    handleIntent(activity.getIntent());
    return v;
}

@Override
public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.button_paste) {
        paste();
    }
    else if (id == R.id.button_go_to) {
        goToKeek();
    }
    else if (id == R.id.button_download) {
        EditText edit = (EditText)this.v.findViewById(R.id.editText_url);
        String url = edit.getText().toString();
        if (TextUtils.isEmpty(url)) {
            toast(getString(R.string.please_input_url));
        }
        else {
            // trying to download with https only
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                url = "https://"+ url;
            }
            else if ("http".equalsIgnoreCase(scheme)) {
                url = "https://"+ url.substring(7);
            }
            else if (!"https".equalsIgnoreCase(scheme)) {
                toast(getString(R.string.please_input_valid_url));
                return;
            }

            edit.setText(null);

            // download with the service.
            download(url);
        }
    }
}

public void handleIntent(Intent intent) {
    // Only view intents fill the field; their data string is placed there unchanged and is
    // downloaded only when the user taps the button.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        String url = intent.getDataString();
        EditText edit = (EditText)v.findViewById(R.id.editText_url);
        edit.setText(url);
    }
}

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
private void paste() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        paste11();
    }
    else {
        // use almost deprecated android.text.ClipboardManager
        android.text.ClipboardManager cm = (android.text.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Devices older than API 11 have only the text clipboard, which offers plain text and no
        // clip items.
        if (cm.hasText()) {
            editUrl.setText(cm.getText());
        }
    }
}

@SuppressLint("NewApi")
private void paste11() {
    ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm.hasPrimaryClip()) {
        // A primary clip with no items leaves the field untouched; otherwise the first item's text
        // replaces it.
        if (cm.getPrimaryClip().getItemCount() == 0) {
            return;
        }
        editUrl.setText(cm.getPrimaryClip().getItemAt(0).getText());
    }
}

private void download(final String url) {
// start a service and show dialog.
Intent intent = new Intent(activity, DownloaderService.class);
intent.setData(Uri.parse(url));
activity.startService(intent);

BusyDialog d = new BusyDialog();
// The "busy" tag is how dismissBusyDialog finds this dialog again when a result arrives.
d.show(getFragmentManager(), "busy");
}

private void dismissBusyDialog() {
Fragment f = getFragmentManager().findFragmentByTag("busy");
if (f instanceof DialogFragment) {
    DialogFragment d = (DialogFragment)f;
    d.dismiss();
}
}

/**
* service connection implementation
*/
private ServiceConnection serviceConnection = new ServiceConnection() {
@Override
public void onServiceConnected(ComponentName name, IBinder service) {
    // The binder hands the service this fragment as its callback; setCallback wakes a worker
    // thread that is waiting to report a result.
    localBinder = (DownloaderService.LocalBinder)service;
    localBinder.setActivity(activity);
    localBinder.setCallback(DownloaderFragment.this);
}
@Override
public void onServiceDisconnected(ComponentName name) {
    // Setting this to null stops BusyDialog's polling at its next tick.
    localBinder = null;
}
};

/**
* do something after download finished on UI thread
* @see DownloaderService.DownloaderCallback
*/
@Override
public void downloadFinished(final File file) {
// Called on the service's worker thread, so the dialog work is posted to the UI thread.
activity.runOnUiThread(new Runnable() {
    @Override
    public void run() {
        showSuccessDialog(file);
    }
});
}

/**
* download failed; show error dialog on UI thread
* @see DownloaderService.DownloaderCallback
*/
@Override
public void downloadError(final String url, final Exception e) {
activity.runOnUiThread(new Runnable() {
    @Override
    public void run() {
        showErrorDialog(url, e);
    }
});

}

private void showErrorDialog(final String url, final Exception e) {
dismissBusyDialog();

AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
builder.setMessage(R.string.failed_download_video);
builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Retry starts another service request for the same URL and shows a new busy dialog.
        download(url);
    }
});
builder.setNegativeButton(R.string.close, null);
builder.show();
}

private void showSuccessDialog(final File file) {
dismissBusyDialog();

AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// ask if play video on success
builder.setMessage(R.string.the_video_downloaded);
builder.setPositiveButton(R.string.play_video, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // show ad soon before launch video player
        if (DownloaderFragment.this.activity != null) {
            DownloaderFragment.this.activity.showAd();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        startActivity(intent);
    }
});
builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // show ad now.
        if (DownloaderFragment.this.activity != null) {
            DownloaderFragment.this.activity.showAd();
        }
    }
});
builder.show();
}

private void goToKeek() {
String url = "http://www.keek.com";
Intent i = new Intent(Intent.ACTION_VIEW);
i.setData(Uri.parse(url));
startActivity(i);
}

public static class BusyDialog extends DialogFragment {
public BusyDialog() {
    setShowsDialog(false);
    setStyle(STYLE_NO_TITLE, 0);
    // Not cancelable, so it goes away only through dismissBusyDialog when a result arrives.
    setCancelable(false);
}

private View v = null;
private Handler uiHandler = null;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Dialog d = getDialog();
    if (d != null) {
        d.setCanceledOnTouchOutside(false);
    }

    uiHandler = new Handler();

    v = inflater.inflate(R.layout.busy_dialog, container, false);
    return v;
}

@Override
public void onStart() {
    super.onStart();
    // Starts polling shortly after the dialog becomes visible; onStop removes the pending run so
    // no update touches a stopped view.
    uiHandler.postDelayed(runnable, 10L);
}
@Override
public void onStop() {
    super.onStop();
    uiHandler.removeCallbacks(runnable);
}
@Override
public void onDestroyView() {
    Dialog d = getDialog();
    // Clears the dismiss message for a retained instance so destroying its view does not dismiss
    // the dialog.
    if (d != null && getRetainInstance()) {
        d.setDismissMessage(null);
    }
    super.onDestroyView();
}

private Runnable runnable = new Runnable() {
    @Override
    public void run() {
        updateProgress();
    }
};

private void updateProgress() {
    if (localBinder != null) {
        DownloaderService.DownloadStats stats = localBinder.getStats();

            ((TextView)v.findViewById(R.id.textView_progress)).setText(R.string.downloading);

            // 512000 of 2048000 bytes gives 0.25 times 100, shown as 25% and "500 / 2000"
            // kilobytes; an unknown length of -1 or zero keeps the bar at 0.
            int progress = stats.getTotalBytes() > 0 ? (int)(((double)stats.getDownloadedBytes()) / stats.getTotalBytes() * 100.0) : 0; 
            ((ProgressBar)v.findViewById(R.id.progressBar1)).setProgress(progress);
            ((TextView)v.findViewById(R.id.textView_percent)).setText(progress +"%");
            // kbytes
            ((TextView)v.findViewById(R.id.textView_bytes)).setText(stats.getDownloadedBytes()/1024 +" / "+ stats.getTotalBytes()/1024);
        // Reschedules itself every second only while the binder is set; once it is null, polling
        // stops until onStart runs again.
        uiHandler.postDelayed(runnable, 1000L);
    }
}
}

private void toast(final String msg) {
Toast t = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
t.show();
}

@Override
public void onPrimaryClipChanged() {
ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
// The paste button is enabled only for a primary clip that has at least one item and declares the
// text/plain MIME type.
pasteButton.setEnabled(cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0 && cm.getPrimaryClip().getDescription().hasMimeType("text/plain"));
}
}
