/*
 * Robolectric tests of push registration, push notifications and entitlements URLs, run against a
 * local HTTP server that records each request URI and answers 200 with an empty body. Before each
 * test the entitlements URL setting points at that server on a free port, and the server stops
 * after each test. Settings are written straight into the shared PlistProperties map, and push
 * state is read from the PushManager preferences file.
 */
package com.allalin.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.allalin.kiosk.entitlements.EntitlementsUtil;
import com.allalin.kiosk.push.PushManager;
import com.allalin.singleissuelibrary.extra.PlistProperties;
import com.allalin.singleissuelibrary.util.DeviceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Query parameters every entitlements URL is expected to carry; a parameter ending in = only
     * checks that the name is present, whatever its value.
     */
    private static final String COMMON = "&uuid=&device_model=&color=%231E4D8C&app_id=com.allalin.singleissuelibrary"
            + "&app_version=1.0&twixl_version=100&language=&ts=&platform=android";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stored = app.getSharedPreferences("PushManager", 0);
    private final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private HttpServer server;

    @Before
    public void startEntitlementsServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Length -1 sends a response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        PlistProperties.values.put("EntitlementsURL", "http://localhost:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopEntitlementsServer() {
        server.stop(0);
    }

    /**
     * Starts push as KioskActivity does and gives the requests that reached the server. A fast
     * registration can be reported twice, so it waits until no more come.
     */
    private String initPush() throws Exception {
        PushManager.initPush(app, DeviceUtil.getUUID(app));
        String received = "";
        // Up to 400 rounds of 25 ms, about ten seconds; after the first request it stops once 20
        // rounds in a row, about half a second, bring nothing.
        for (int i = 0, quiet = 0; i < 400 && quiet < 20; i++) {
            // Runs posted main-thread work so the registration callbacks can proceed.
            shadowOf(Looper.getMainLooper()).idle();
            String request = requests.poll(25, TimeUnit.MILLISECONDS);
            received += request == null ? "" : request + "\n";
            quiet = request == null && !received.isEmpty() ? quiet + 1 : 0;
        }
        assertFalse("No request reached the entitlements server", received.isEmpty());
        return received;
    }

    /** Each name=value of the expected query, with an empty value for any value, is in the URL. */
    private static void assertCarries(String url, String expected) {
        for (String parameter : expected.split("&"))
            assertTrue(url + " lacks " + parameter, url.contains(parameter.endsWith("=") ? "&" + parameter : parameter));
    }

    @Test
    public void registersReportsAndReusesTheStoredIdUntilVersionChangeOrExpiry() throws Exception {
        // The first run must store a new id, report it with register_device, store app version 1
        // and a future expiry, and log it as the push registration id.
        String request = initPush();
        String token = stored.getString(PushManager.PROPERTY_REG_ID, "");
        assertTrue(token.startsWith("gcm-YOUR_PROJECT_ID-"));
        assertTrue(request.startsWith("/api/register_device?token=" + token + "&uuid=" + DeviceUtil.getUUID(app)));
        assertCarries(request, COMMON + "&device_uuid=" + DeviceUtil.getUUID(app) + "&install_date=&flag=false");
        assertEquals(1, stored.getInt("appVersion", 0));
        assertTrue(stored.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());
        List<ShadowLog.LogItem> localytics = ShadowLog.getLogsForTag("Localytics");
        assertEquals("setPushRegistrationId " + token, localytics.get(localytics.size() - 1).msg);

        // The second run reuses the stored id; a changed stored appVersion and then a past expiry
        // each force a new id.
        assertTrue(initPush().contains("token=" + token));
        // Storing version 2 differs from the app's version 1, so the stored id is not reused.
        stored.edit().putInt("appVersion", 2).commit();
        assertFalse(initPush().contains("token=" + token));
        String renewed = stored.getString(PushManager.PROPERTY_REG_ID, "");
        // An expiry one millisecond in the past marks the id as stale.
        stored.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
        assertFalse(initPush().contains("token=" + renewed));
    }

    @Test
    public void withoutAppKeyNothingIsRegistered() {
        // An empty AppKey setting must stop registration before any id is stored or any request is
        // sent.
        PlistProperties.values.put("AppKey", "");
        PushManager.initPush(app, DeviceUtil.getUUID(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", stored.getString(PushManager.PROPERTY_REG_ID, ""));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void alertBecomesOneNotificationOpeningKioskAndOthersNone() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A message with only a badge gives no notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("badge", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        // Two alerts end as one notification showing the second text, so a later alert replaces
        // the earlier one.
        for (String alert : new String[] {"First issue", "Second issue"})
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kiosk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second issue", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open the launcher activity.
        assertEquals(KioskActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void entitlementsUrlInPathAndQueryStyle() {
        // Path style puts the action after the base URL and form-encodes values, a space becoming
        // +; the param style setting puts the action in a do= parameter instead.
        PlistProperties.values.put("EntitlementsURL", "http://localhost/api");
        String path = EntitlementsUtil.urlForAction("issues", "key", "a b", app);
        assertTrue(path.startsWith("http://localhost/api/issues?key=a+b&uuid=" + DeviceUtil.getUUID(app)));
        assertCarries(path, COMMON);
        PlistProperties.values.put("EntitlementsURLStyle", "param");
        String query = EntitlementsUtil.urlForAction("issues", app);
        assertTrue(query.startsWith("http://localhost/api?do=issues&uuid="));
        assertCarries(query, COMMON);
    }
}
