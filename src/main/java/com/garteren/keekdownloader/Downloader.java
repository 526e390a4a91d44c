/*
 * Resolves a page URL to the address of its video and saves the video to a folder on external
 * storage. fetch runs three steps in order: getKeekUrl follows redirects until it reaches a host
 * that isKeekUrl accepts, getMetaContentUrl scans that page's HTML for the video address, and
 * fetchContent downloads it through saveToFile. Progress goes into the shared ActiveStats object,
 * which the service exposes and the UI polls from another thread. A failure at any step ends the
 * run with an exception.
 */
package com.garteren.keekdownloader;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import net.htmlparser.jericho.Attributes;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.StartTag;
import net.htmlparser.jericho.StreamedSource;
import net.htmlparser.jericho.Tag;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Downloader extends Thread {
    private static final String TAG = Downloader.class.getSimpleName();
    /**
     * Every downloaded file is written into this one folder under the external storage root, and
     * saveToFile refuses any name that would land outside it.
     */
    private static final File PATH = new File(Environment.getExternalStorageDirectory(), "keek videos");

    private DownloaderService service = null;
    /**
     * Supplied by DownloaderService, which reads the same object through DownloadStats while this
     * class writes byte counts into it.
     */
    private ActiveStats stats = null;

    /**
     * Constructor
     * 
     * @param service service
     * @param stats status
     */
    public Downloader(final DownloaderService service, final ActiveStats stats) {
        this.service = service;
        this.stats = stats;
    }

    /**
     * fetch a file from specified page url
     * 
     * @param url url of a page that shows keek
     * @return file to the downloaded file
     * @throws IOException io error
     */
    public File fetch(final String url) throws IOException, URISyntaxException {
        // Counters are reset before any network work, so a poll between two downloads never shows
        // the previous file's numbers.
        stats.totalBytes = 0L;
        stats.downloadedBytes = 0L;
        
        String keekUrl = url;
        // A URL already on an accepted host is used as is; any other URL is treated as a short
        // link and resolved by following its redirects, which yields null when no accepted host is
        // reached.
        if (!isKeekUrl(url)) {
            keekUrl = getKeekUrl(url);
        }
        Log.d(TAG, "keek url = "+ keekUrl);

        if (TextUtils.isEmpty(keekUrl)) {
            throw new IllegalArgumentException(service.getString(R.string.not_valid_video_url));
        }

        // Throws IOException for a non-200 page and returns null when no known tag carries a video
        // address, which becomes the IllegalArgumentException below.
        String contentUrl = getContentUrl(keekUrl);
        Log.d(TAG, "content url : "+ contentUrl);

        if (TextUtils.isEmpty(contentUrl)) {
            throw new IllegalArgumentException(service.getString(R.string.not_valid_video_url));
        }
        return fetchContent(contentUrl);
    }

    /**
     * open a url and download its content
     * 
     * @param url url
     * @return file object to downloaded content
     * @throws IOException exception thrown when io error
     */
    private File fetchContent(final String url) throws IOException, URISyntaxException {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)new URL(url).openConnection();
            final int code = con.getResponseCode();
            // Handles a 3xx reply that the connection did not follow itself by recursing on the
            // Location header with a fresh connection.
            if (code >= 300 && code < 400) {
                String location = con.getHeaderField("Location");
                Log.d(TAG, "content is moved to "+ location);
                
                return fetchContent(location);
            }

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(con.getResponseMessage());
            }

            String contentType = con.getContentType();
            Log.d(TAG, "content-type : "+ contentType);

            // Only a video MIME type is accepted, so an HTML error page served with status 200 is
            // rejected before anything is written.
            if (!contentType.toLowerCase().startsWith("video/")) {
                throw new IOException(service.getString(R.string.not_valid_video_url));
            }

            // there's download filename
            String fname = null;
            String contentDisposition = con.getHeaderField("Content-Disposition");
            Log.d(TAG, "content-disposition = "+ contentDisposition);
            // For `attachment; filename="clip.mp4"` the character right after `filename=` is a
            // quote, so the name runs from the next character up to the closing quote, giving
            // clip.mp4; an unquoted value takes the whole rest of the header.
            if (contentDisposition != null && contentDisposition.contains("filename=")) {
                contentDisposition = contentDisposition.trim();
                int index = contentDisposition.indexOf("filename=");
                if (contentDisposition.charAt(index+9) == '"') {
                    fname = contentDisposition.substring(index + 10, contentDisposition.indexOf('"', index+11));
                }
                else {
                    fname = contentDisposition.substring(index+9);
                }
            }

            if (fname == null) {
                // create dummy filename by using its url.
                Uri uri = Uri.parse(url);
                List<String> paths = uri.getPathSegments();
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                // With no header name, a URL ending in /v/abc served as video/mp4 becomes
                // "abc.mp4"; an unknown MIME type leaves the name without an extension.
                fname = paths.get(paths.size()-1) + (ext != null ? "."+ ext : "");
            }

            InputStream is = con.getInputStream();
            // getContentLength returns -1 when the server sends no length, which the progress
            // display treats as unknown.
            stats.totalBytes = con.getContentLength();

            return saveToFile(fname, is);
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private File saveToFile(final String fname, final InputStream is) throws IOException {
        File file = new File(PATH, fname);
        // The separator is appended so that a sibling folder whose name merely starts with the
        // same text does not pass the prefix test; a name such as "../x.mp4" resolves above the
        // folder and is rejected.
        String basePath = PATH.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException(service.getString(R.string.not_valid_video_url));
        }
        // Created only now, after the name has passed the check, so a rejected download leaves no
        // folder behind.
        if (!PATH.exists()) {
            PATH.mkdirs();
        }
        FileOutputStream fos = null;
        boolean success = false;
        try {
            fos = new FileOutputStream(file);
            final byte[] buff = new byte[4096];
            int c;
            while ((c = is.read(buff)) != -1) {
                fos.write(buff, 0, c);
                // The count grows after each chunk of up to 4096 bytes is written, so a reader on
                // another thread sees progress during the copy.
                stats.downloadedBytes += c;
            }
            fos.flush();

            success = true;
        }
        catch (FileNotFoundException e) {
            Log.w(TAG, e);
            // Logged here and then passed on unchanged, so the finally block below still deletes
            // the file and the caller receives the original exception.
            throw e;
        }
        finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException e) { Log.w(TAG, e); }
            }
            // On any failure the partial file is removed and the exception goes to the caller. The
            // caller never sees a truncated file.
            if (!success) {
                file.delete();
                file = null;
            }
        }

        return file;
    }

    /**
     * return true if url contains keek's domain
     * 
     * @param url url to check
     * @return true if it is keek domain
     */
    private static boolean isKeekUrl(final String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null) {
            host = host.toLowerCase();
        }
        // A URL with no host, such as a relative one, is never accepted; the match is a plain
        // suffix test on the lower-cased host.
        return host != null && (host.endsWith("keek.com") || host.endsWith("k.to"));
    }

    /**
     * get url that points keek's resource
     * 
     * @param url origin url.
     * @return url to keek
     */
    private static String getKeekUrl(final String url) throws IOException {
        String keekUrl = null;
        String shortUrl = url;
        // Each pass makes one request; the loop ends at the first redirect to an accepted host, at
        // any non-redirect reply (returning null), or after the pass with i equal to 10, so at
        // most eleven requests are made.
        for (int i = 0; ; i++) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection)new URL(shortUrl).openConnection();
                // Automatic following is turned off so that every hop's Location header can be
                // checked, and the first one on an accepted host is returned without loading it.
                con.setInstanceFollowRedirects(false);
                int code = con.getResponseCode();

                if (code >= 300 && code <= 399) {
                    String location = con.getHeaderField("Location");
                    if (location != null && isKeekUrl(location)) {
                        keekUrl = location;
                        break;
                    }
                    // The next pass requests this Location, so a chain of short links is walked
                    // one step at a time.
                    shortUrl = location;
                }
                else {
                    break;
                }
                if (i >= 10) {
                    // too many redirects, so abort.
                    Log.w(TAG, "seems too many redirects... abort");
                    break;
                }
            }
            finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
        return keekUrl;
    }

    /**
     * try to retrieve the location of contents from keek page
     * 
     * @param url. should point keek page.
     * @return location of the video contents.
     */
    private static String getContentUrl(final String url) throws IOException, URISyntaxException {
        // Only the page-tag strategy is used.
        return getMetaContentUrl(url);
    }
    /**
     * get the contents url from meta tag in page
     * 
     * @param url url of keek page
     * @return url to the contents. null if not found
     * @throws IOException IO error
     */
    private static String getMetaContentUrl(final String url) throws IOException, URISyntaxException {
        String contentUrl = null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection)new URL(url).openConnection();
            int code = con.getResponseCode();
            // Follows a redirect by recursing on Location, so a moved page is parsed from its
            // final address.
            if (code >= 300 && code < 400) {
                String location = con.getHeaderField("Location");
                Log.d(TAG, "redirecting to : "+ location);
                return getMetaContentUrl(location);
            }

            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(con.getResponseMessage());
            }

            InputStream is = con.getInputStream();
            StreamedSource stream = new StreamedSource(is);
            // The page is read as a stream of segments and every start tag is checked; when
            // several tags match, the last one in the document sets the returned address.
            for (Segment segment : stream) {
                if (segment instanceof StartTag) {
                    Tag tag = (Tag)segment;
                    String name = tag.getName();
                    Attributes attrs= tag.parseAttributes();
                    if (attrs != null) {
                        if ("meta".equalsIgnoreCase(name)) {
                            // A meta tag whose name is the player-stream value supplies its
                            // content attribute as the video address.
                            if ("twitter:player:stream".equalsIgnoreCase(attrs.getValue("name")) ) {
                                contentUrl = attrs.getValue("content");
                            }
                            // The og:video:url content replaces the address only after one has
                            // already been found, and only when the value contains neither of the
                            // two excluded substrings.
                            if (!TextUtils.isEmpty(contentUrl) && "og:video:url".equalsIgnoreCase(attrs.getValue("property"))) {
                                String u = attrs.getValue("content");
                                if (u.indexOf("facebook") < 0 && u.indexOf("embed") < 0) {
                                    contentUrl = u;
                                }
                            }
                        }
                        else if ("param".equalsIgnoreCase(name)) {
                            if ("movie".equalsIgnoreCase(attrs.getValue("name"))) {
                                String u = attrs.getValue("value");
                                if (!TextUtils.isEmpty(u)) {
                                    try {
                                        URI uri = new URI(u);
                                        // The movie parameter's value is parsed as a URI and its
                                        // video_url query parameter becomes the address; a value
                                        // that cannot be parsed is logged and scanning goes on.
                                        List<NameValuePair> qparams = URLEncodedUtils.parse(uri, null);
                                        for (NameValuePair p: qparams) {
                                            if ("video_url".equals(p.getName())) {
                                                contentUrl = p.getValue();
                                            }
                                        }
                                    }
                                    catch (URISyntaxException e) { Log.w(TAG, e); }
                                }
                            }
                        }
                        else if ("div".equalsIgnoreCase(name)) {
                            // A div carrying a non-empty data-video-file attribute supplies the
                            // address directly.
                            String u = attrs.getValue("data-video-file");
                            if (!TextUtils.isEmpty(u)) {
                                contentUrl = u;
                            }
                        }
                    }
                }
            }

            return contentUrl;
        }
        finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Progress of the current transfer, written by the download thread and read by the UI thread;
     * volatile lets each read see the latest count without locking.
     */
    static class ActiveStats {
        private volatile long totalBytes = 0L;
        private volatile long downloadedBytes = 0L;

        public long getTotalBytes() {
            return totalBytes;
        }
        public long getDownloadedBytes() {
            return downloadedBytes;
        }
    }
}
