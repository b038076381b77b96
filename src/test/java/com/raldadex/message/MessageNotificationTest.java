/*
 * Drives MessageNotification end to end through PushHost: each test delivers a push as Firebase
 * data extras, waits for the notification under its tag, and inflates the custom RemoteViews into
 * real views to inspect them. The cases cover how the payload is read (split keys, localized and
 * "gcm.n." fallback keys, HTML), which views are hidden or colored, image downloads from a local
 * HTTP server, replacement by tag and the notification channel, and the intents that tapping or
 * dismissing sends. Posts happen off the test thread, so every check follows PushHost.push or
 * await.
 */
package com.raldadex.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest
{
    @Test
    public void splitPayloadIsJoinedAndBadJsonPostsNothing()
    {
        // The JSON may arrive split over numbered keys "message-1" and "message-2"; joined in
        // order the two halves form the title "Joined".
        assertEquals("Joined", PushHost.title(PushHost.push("split", "message-1", "{\"tag\":\"split\",\"title\":\"Jo", "message-2", "ined\"}")));

        NotificationManager manager = (NotificationManager) PushHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A payload that is not JSON must post nothing and must not stop later pushes: afterwards
        // exactly two notifications exist, "split" and "after".
        PushHost.deliver("message", "{not json");
        assertNotNull(PushHost.push("after", "message", "{\"tag\":\"after\",\"title\":\"After\"}"));
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    @Config(qualifiers = "fr")
    public void titleAndBodyFollowLanguageFallbackAndHtml()
    {
        assertEquals("Bonjour", PushHost.title(PushHost.push("lang", "message", "{\"tag\":\"lang\",\"title\":\"Hello\",\"title.fr\":\"Bonjour\"}")));

        // With no title or body in the JSON, both come from the Firebase notification extras, here
        // in the short "gcm.n." form for the title and the long "gcm.notification." form for the
        // body.
        View view = PushHost.view(PushHost.push("gcm", "message", "{\"tag\":\"gcm\"}", "gcm.n.title", "T", "gcm.notification.body", "B").contentView);
        assertEquals("T", PushHost.text(view, R.id.pe_tv_title).getText().toString());
        assertEquals("B", PushHost.text(view, R.id.pe_tv_content).getText().toString());

        // The title is read as HTML: the tags are removed and leave spans, while a bare "<" that
        // forms no tag survives as text.
        CharSequence html = PushHost.text(PushHost.view(PushHost.push("html", "message", "{\"tag\":\"html\",\"title\":\"<b>Bold</b>\"}").contentView), R.id.pe_tv_title).getText();
        assertEquals("Bold", html.toString());
        assertTrue(html instanceof Spanned);
        assertEquals("a < b", PushHost.title(PushHost.push("lt", "message", "{\"tag\":\"lt\",\"title\":\"a < b\"}")));
    }

    @Test
    public void messageWithoutTitleOrBodyIsStillShown()
    {
        // A missing title leaves its view INVISIBLE, so it keeps its space, while a missing body
        // makes its view GONE.
        Notification untitled = PushHost.push("untitled", "message", "{\"tag\":\"untitled\",\"body\":\"B\"}");
        assertNotNull(untitled);
        assertEquals(View.INVISIBLE, PushHost.view(untitled.contentView).findViewById(R.id.pe_tv_title).getVisibility());

        Notification bodyless = PushHost.push("bodyless", "message", "{\"tag\":\"bodyless\",\"title\":\"T\"}");
        assertNotNull(bodyless);
        assertEquals(View.GONE, PushHost.view(bodyless.contentView).findViewById(R.id.pe_tv_content).getVisibility());
    }

    @Test
    public void colorsAndHiddenIconReachTheView()
    {
        // Default colors are opaque black for the title and 0xFFAAAAAA for the body, and the icon
        // view shows.
        View plain = PushHost.view(PushHost.push("plain", "message", "{\"tag\":\"plain\",\"title\":\"T\",\"body\":\"B\"}").contentView);
        assertEquals(0xFF000000, PushHost.text(plain, R.id.pe_tv_title).getCurrentTextColor());
        assertEquals(0xFFAAAAAA, PushHost.text(plain, R.id.pe_tv_content).getCurrentTextColor());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.pe_iv_icon).getVisibility());

        // Colors come as ARGB hex strings without a prefix, so "80445566" keeps its alpha of 0x80;
        // the literal string "null" as icon hides the icon view.
        View colored = PushHost.view(PushHost.push("colored", "message",
                "{\"tag\":\"colored\",\"title\":\"T\",\"body\":\"B\",\"titleColor\":\"FF112233\",\"bodyColor\":\"80445566\",\"icon\":\"null\"}").contentView);
        assertEquals(0xFF112233, PushHost.text(colored, R.id.pe_tv_title).getCurrentTextColor());
        assertEquals(0x80445566, PushHost.text(colored, R.id.pe_tv_content).getCurrentTextColor());
        assertEquals(View.GONE, colored.findViewById(R.id.pe_iv_icon).getVisibility());
    }

    @Test
    public void imagesFromUrlsAreLoadedAndAPictureThatFailsStillShowsTheMessage() throws Exception
    {
        // A 40x20 red PNG lets the test tell the downloaded picture from any other bitmap by its
        // width and a pixel.
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Set<String> requested = new ConcurrentSkipListSet<>();
        // Port 0 lets the system pick a free port; the handler records each requested path so the
        // test can check that the picture, icon and background were all fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            Notification notification = PushHost.push("images", "message", "{\"tag\":\"images\",\"title\":\"T\",\"image\":\"" + url
                    + "/picture.png\",\"icon\":\"" + url + "/icon.png\",\"notifyBg\":\"" + url + "/bg.png\"}");

            assertNotNull(notification);
            assertTrue(requested.containsAll(Arrays.asList("/picture.png", "/icon.png", "/bg.png")));
            // The picture shows only in the expanded view (bigContentView) and stays GONE in the
            // collapsed one.
            ImageView picture = PushHost.view(notification.bigContentView).findViewById(R.id.pe_iv_picture);
            assertEquals(View.VISIBLE, picture.getVisibility());
            Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());
            assertEquals(Color.RED, shown.getPixel(5, 5));
            assertEquals(View.GONE, PushHost.view(notification.contentView).findViewById(R.id.pe_iv_picture).getVisibility());
        }
        finally
        {
            server.stop(0);
        }

        // This runs after the server has stopped, so the image fetch fails; the notification must
        // still post with its title.
        Notification unfetched = PushHost.push("unfetched", "message", "{\"tag\":\"unfetched\",\"title\":\"T\",\"image\":\"" + url + "/gone.png\"}");
        assertNotNull(unfetched);
        assertEquals("T", PushHost.title(unfetched));
    }

    @Test
    public void sameTagReplacesAndFirstPrioritySetsTheChannel()
    {
        // Two pushes under one tag leave a single notification holding the second. The
        // "nps_notify" channel is expected to keep importance 3 from the first push's priority 0,
        // even though the second push asks for priority 2.
        PushHost.push("same", "message", "{\"tag\":\"same\",\"title\":\"First\",\"priority\":0}");
        Notification second = PushHost.push("same", "message", "{\"tag\":\"same\",\"title\":\"Second\",\"priority\":2,\"sound\":\"default\",\"vibrates\":[100,200,300]}");

        NotificationManager manager = (NotificationManager) PushHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Second", PushHost.title(second));
        assertEquals(3, manager.getNotificationChannel("nps_notify").getImportance());
        // "sound":"default" is expected to give the system default notification sound, and
        // "vibrates" becomes the vibration pattern as given.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, second.sound);
        assertArrayEquals(new long[]{100, 200, 300}, second.vibrate);
    }

    @Test
    public void tapOpensTheLinkWithTheMessageData() throws Exception
    {
        // "custom" is an extra the opened activity should receive, "send_id" should reappear as
        // "google.c.a.c_id", and "gcm.n.sound2" is a Firebase key that must not reach the
        // activity.
        Notification notification = PushHost.push("tap", "message", "{\"tag\":\"tap\",\"title\":\"T\",\"link\":\"https://example.com/x\"}",
                "custom", "v", "send_id", "s1", "gcm.n.sound2", "none");

        // Both the tap and the dismiss PendingIntents wrap the real intent under "wrapped_intent",
        // and each wrapped intent carries the send id.
        for (PendingIntent wrapper : new PendingIntent[]{notification.contentIntent, notification.deleteIntent})
        {
            Intent wrapped = shadowOf(wrapper).getSavedIntent().getParcelableExtra("wrapped_intent");
            assertEquals("s1", wrapped.getStringExtra("google.c.a.c_id"));
        }

        // Sending the content intent should start an ACTION_VIEW activity on the link, carrying
        // the message's own extras but no key starting with "google.c." or "gcm.n.".
        notification.contentIntent.send();
        assertTrue(PushHost.await(() -> shadowOf(PushHost.app()).peekNextStartedActivity() != null));
        Intent opened = shadowOf(PushHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/x", opened.getDataString());
        assertEquals("v", opened.getStringExtra("custom"));
        for (String key : opened.getExtras().keySet())
            assertFalse(key, key.startsWith("google.c.") || key.startsWith("gcm.n."));
    }
}
