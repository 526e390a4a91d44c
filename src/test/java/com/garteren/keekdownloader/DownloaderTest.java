/*
 * Tests what Downloader.fetch must do with pages served by the local HTTPS server that KeekSite
 * starts in a temporary folder. Each test writes small HTML pages whose tags point at videos, and
 * sometimes adds handlers for redirects or Content-Disposition. It then checks which bytes fetch
 * saved, where it saved them, or that it refused the address. A refusal must carry the
 * not_valid_video_url message. Video files a.mp4 to d.mp4 hold their own letter, so the saved
 * bytes show which tag fetch followed.
 */
package com.garteren.keekdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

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

/**
 * The rules that Downloader.fetch rests on, against the keek stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer site = null;
    private Downloader downloader = null;
    private String keek = null;
    private String other = null;

    @Before
    public void setUp() throws Exception {
        site = KeekSite.start(folder.getRoot());
        keek = "https://www.keek.com:" + site.getAddress().getPort();
        // Same server and port but under localhost, a host that is not keek, used to test short
        // links and pages reached from elsewhere.
        other = "https://localhost:" + site.getAddress().getPort();
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        // fetch is tested directly on a Downloader built over a real service instance with fresh
        // ActiveStats, not through an intent.
        downloader = new Downloader(service, new Downloader.ActiveStats());
        // Each video's content is its own letter, so a fetch from a page with several tags can be
        // checked by comparing bytes: "b" means b.mp4 was chosen.
        for (String video : new String[] {"a", "b", "c", "d"}) {
            write(video + ".mp4", video);
        }
    }

    @After
    public void tearDown() {
        site.stop(0);
    }

    private void write(final String name, final String text) throws IOException {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8"));
    }

    /** writes a page with these tags into the stand-in's folder and gives its address */
    private String page(final String name, final String tags) throws IOException {
        // SITE becomes the https keek address, so tags point back to the same server. The returned
        // address is the page's own keek URL.
        write(name, "<html><head>" + tags.replace("SITE", keek) + "</head></html>");
        return keek + "/" + name;
    }

    /** serves an empty video under path with this Content-Disposition */
    private void disposition(final String path, final String value) {
        site.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.getResponseHeaders().set("Content-Disposition", value);
                // A length of -1 sends headers with no body, so the saved file is empty and only
                // its name matters.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
    }

    private void assertRefused(final String url) throws Exception {
        try {
            downloader.fetch(url);
            fail("fetched " + url);
        }
        catch (IllegalArgumentException | IOException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_valid_video_url), e.getMessage());
        }
    }

    @Test
    public void theLastMatchingTagGivesTheVideo() throws Exception {
        // With a twitter stream tag before an og:video:url tag, the later og tag must win, so the
        // file holds "b".
        String twitterThenOg = page("og.html", "<meta name=\"twitter:player:stream\" content=\"SITE/a.mp4\">"
                + "<meta property=\"og:video:url\" content=\"SITE/b.mp4\">");
        assertArrayEquals("b".getBytes("UTF-8"), Files.readAllBytes(downloader.fetch(twitterThenOg).toPath()));
        // A param whose video_url query points at c.mp4 comes after a div naming d.mp4, so the
        // expected result is "c".
        String divThenParam = page("param.html", "<div data-video-file=\"SITE/d.mp4\"></div>"
                + "<object><param name=\"movie\" value=\"SITE/player.swf?video_url=SITE/c.mp4\"></object>");
        assertArrayEquals("c".getBytes("UTF-8"), Files.readAllBytes(downloader.fetch(divThenParam).toPath()));
        // Here the og tag's address contains /embed/, and the test expects fetch to pass over it
        // and fall back to the twitter stream, giving "a".
        String embed = page("embed.html", "<meta name=\"twitter:player:stream\" content=\"SITE/a.mp4\">"
                + "<meta property=\"og:video:url\" content=\"SITE/embed/b.mp4\">");
        assertArrayEquals("a".getBytes("UTF-8"), Files.readAllBytes(downloader.fetch(embed).toPath()));
    }

    @Test
    public void aShortLinkCountsOnlyWhenItLeadsToKeek() throws Exception {
        final String target = page("short.html", "<meta name=\"twitter:player:stream\" content=\"SITE/d.mp4\">");
        site.createContext("/s/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // /s/2 redirects to /s/1 on the same other host, /s/1 to the keek page
                String path = exchange.getRequestURI().getPath();
                // For "/s/2", substring(3) gives 2, so the chain goes /s/2 to /s/1 to /s/0 on the
                // other host, then to the keek page: three redirects.
                int hops = Integer.parseInt(path.substring(3));
                exchange.getResponseHeaders().set("Location", hops > 0 ? other + "/s/" + (hops - 1) : target);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        assertArrayEquals("d".getBytes("UTF-8"), Files.readAllBytes(downloader.fetch(other + "/s/2").toPath()));
        // The same page content reached on a non-keek host directly, with no redirect to keek,
        // must be refused.
        assertRefused(other + "/short.html");
        // "/s/20" needs 21 redirects before reaching keek. The test expects fetch to stop
        // following long before that, while three were accepted.
        assertRefused(other + "/s/20");
        site.createContext("/r/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // /r/relative redirects to a path on the same host, /r/missing gives no Location
                if (exchange.getRequestURI().getPath().endsWith("relative")) {
                    // A Location of "/s/0" has no host. Whether fetch rejects it or follows it on
                    // the same host, the test only requires an IOException.
                    exchange.getResponseHeaders().set("Location", "/s/0");
                }
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        // Both cases must end in an IOException, which the service can report as a failed
        // download.
        for (String path : new String[] {"/r/relative", "/r/missing"}) {
            try {
                downloader.fetch(other + path);
                fail("fetched " + path);
            }
            catch (IOException e) {
                // refused as an error the service reports, not a crash
            }
        }
    }

    @Test
    public void onlyAVideoIsSaved() throws Exception {
        // The tag points at an HTML page, which KeekSite serves as text/html, so fetch must refuse
        // to save it as a video.
        assertRefused(page("html.html", "<meta name=\"twitter:player:stream\" content=\"SITE/html.html\">"));
    }

    @Test
    public void contentDispositionNamesTheFileInsideKeekVideos() throws Exception {
        // Each path returns an empty video/mp4 body. Only the Content-Disposition header varies,
        // covering quoted and bare names, a name climbing out with "..", no filename, and a name
        // with a folder.
        disposition("/named/quoted", "attachment; filename=\"quoted.mp4\"");
        disposition("/named/bare", "attachment; filename=bare.mp4");
        disposition("/named/escape", "attachment; filename=\"../escape.mp4\"");
        disposition("/named/inline", "inline");
        disposition("/named/folder", "attachment; filename=\"folder/x.mp4\"");
        File quoted = downloader.fetch(page("quoted.html", "<div data-video-file=\"SITE/named/quoted\"></div>"));
        assertEquals("quoted.mp4", quoted.getName());
        // Saved files must land directly in the "keek videos" folder.
        assertEquals("keek videos", quoted.getParentFile().getName());
        assertEquals("bare.mp4", downloader.fetch(page("bare.html", "<div data-video-file=\"SITE/named/bare\"></div>")).getName());
        // A name that would leave "keek videos" through ".." must be refused with the usual
        // message.
        assertRefused(page("escape.html", "<div data-video-file=\"SITE/named/escape\"></div>"));
        // Without a filename, the expected name is the last path segment "inline" plus ".mp4".
        assertEquals("inline.mp4", downloader.fetch(page("inline.html", "<div data-video-file=\"SITE/named/inline\"></div>")).getName());
        try {
            // "folder/x.mp4" points into a subfolder that does not exist, and the test requires
            // the open failure to surface rather than a false success.
            downloader.fetch(page("folder.html", "<div data-video-file=\"SITE/named/folder\"></div>"));
            fail("a file that cannot be opened was reported as saved");
        }
        catch (FileNotFoundException e) {
            // reported as a failure
        }
    }
}
