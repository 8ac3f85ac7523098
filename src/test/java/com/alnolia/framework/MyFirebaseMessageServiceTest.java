/*
 * Robolectric tests of MyFirebaseMessageService: they build RemoteMessages from key and value
 * pairs, call onMessageReceived or onNewToken, and check the posted notification or the log.
 * posted checks notification 50 on channel notification_100, its text and the MainActivity intent
 * it opens. DeviceLog makes Log.d fail on a null message, so a null logged by the service fails
 * the test.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyFirebaseMessageServiceTest.DeviceLog.class)
public class MyFirebaseMessageServiceTest {
    /** The device's log, which refuses a null message. */
    @Implements(Log.class)
    public static class DeviceLog extends ShadowLog {
        /**
         * Only d is checked; the other log levels keep ShadowLog's behaviour.
         */
        @Implementation
        protected static int d(String tag, String msg) {
            if (msg == null) {
                throw new NullPointerException("println needs a message");
            }
            return ShadowLog.d(tag, msg);
        }
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets its own created service and
     * manager.
     */
    private final MyFirebaseMessageService service =
            Robolectric.setupService(MyFirebaseMessageService.class);
    private final NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Arguments alternate key and value; an odd count runs past the array end and throws.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** Notification 50 on the game's channel, opening MainActivity at the given link. */
    private Notification posted(String text, String link) {
        // Null when nothing was posted with id 50, which then fails the test on the next line.
        Notification notification = shadowOf(manager).getNotification(50);
        assertEquals("notification_100", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("notification_100"));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getDataString());
        return notification;
    }

    @Test
    public void messageWithoutImageOpensTheGameAtItsLink() {
        service.onMessageReceived(message("payload", "Your turn", "action", "game://open?room=7"));
        Notification notification = posted("Your turn", "game://open?room=7");
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).trim().length() > 0);
        int icon = notification.getSmallIcon().getResId();
        assertEquals(R.drawable.common_google_signin_btn_icon_disabled, icon);
        assertNotNull(service.getDrawable(icon));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Launching MainActivity with the notification's own intent shows the link reaches geturl.
        assertEquals("game://open?room=7", MainActivityTest.launch(open).get().geturl());

        manager.cancelAll();
        // An empty URL counts as no image, so the notification is posted at once; with no action
        // its intent carries no data.
        service.onMessageReceived(message("payload", "No picture", "URL", ""));
        posted("No picture", null);

        manager.cancelAll();
        service.onMessageReceived(message("action", "game://shop"));
        // Without a payload the notification has no text but still opens the link.
        posted(null, "game://shop");

        manager.cancelAll();
        service.onMessageReceived(message());
        // A message with no payload and no action posts nothing.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void messageWithImageShowsTheDownloadedPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        // Port 0 lets the system pick a free loopback port, read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            service.onMessageReceived(message("payload", "A gift", "action", "game://gift",
                    "URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png"));
            // The notification is read only after the main looper has been idled, so the download
            // result has reached ShowImageNotification.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stops at once, even when the call above throws.
            server.stop(0);
        }
        Bitmap picture = posted("A gift", "game://gift").extras.getParcelable(Notification.EXTRA_PICTURE);
        // A 40 by 30 picture proves the notification shows the decoded download served above.
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");
        // The tag is checked as the service spells it.
        assertEquals("This is Token token-1", ShadowLog.getLogsForTag("FriebaseService").get(0).msg);
    }
}
