/*
 * Runs the Unity plugin under Robolectric. Each test launches the game through its proxy activity,
 * triggers one plugin call and reads what the call sent back to Unity's scripts, alongside the
 * started intents, the SMS manager's records and the cookies. Messages to Unity show up in the log
 * under the tag "Unity", so unity() reads them, and a test checks its latest entry. Shadows stand
 * in for the device: package filters, phone type, contacts, accounts and incoming SMS broadcasts.
 */
package com.renrelio.arksphere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * This is the Robolectric application that the shadows configure and that the plugin code
     * sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** What Unity's scripts received, in order. */
    public static List<String> unity() {
        // Each message has the form "Object.method: text", as the assertions below check.
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Launches the program as Android does and returns the game activity it starts. */
    public static AsUnityPlayerNativeActivity startGame() {
        AsUnityPlayerProxyActivity proxy = Robolectric.buildActivity(AsUnityPlayerProxyActivity.class).setup().get();
        // The proxy only forwards. Its next started intent must name the native game activity and
        // carry no animation, and the proxy must already be finishing.
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(AsUnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(proxy.isFinishing());
        // The game activity is built from the forwarded intent, so it sees the same extras and
        // flags that Android would pass it.
        return Robolectric.buildActivity(AsUnityPlayerNativeActivity.class, next).setup().get();
    }

    @Test
    public void launchStartsTheGameActivity() {
        assertSame(startGame(), UnityPlayer.currentActivity);
    }

    @Test
    public void kakaoLinkFailsWithoutTheAppAndSendsEverythingWithIt() throws Exception {
        AsUnityPlayerNativeActivity game = startGame();
        KakaoLinkManager.sendAppData("Game", "Title", "Hi", "market://x", "game://run");
        // No installed activity handles the link scheme yet, so the plugin reports Failed and
        // starts nothing.
        assertEquals("Game.receiveKakaoLink: Failed", unity().get(unity().size() - 1));
        assertNull(shadowOf(game).getNextStartedActivity());

        ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Link");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("kakaolink");
        // Registering an activity with a VIEW filter for the "kakaolink" scheme makes the plugin's
        // installed check succeed for the second send.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, filter);
        KakaoLinkManager.sendAppData("Game", "Title", "Hi there", "market://x", "game://run");
        assertEquals("Game.receiveKakaoLink: Success", unity().get(unity().size() - 1));
        Uri sent = shadowOf(game).getNextStartedActivity().getData();
        assertEquals("kakaolink", sent.getScheme());
        assertEquals("Hi there", sent.getQueryParameter("msg"));
        assertEquals("Title", sent.getQueryParameter("appname"));
        // The app id is this package's name, and the version comes from the test's manifest.
        assertEquals("com.renrelio.arksphere", sent.getQueryParameter("appid"));
        assertEquals("1.0", sent.getQueryParameter("appver"));
        // metainfo is a JSON array with one entry per platform. Both entries carry the same
        // install and execute URLs, and the second one is tagged for iOS.
        JSONArray meta = (JSONArray) JSONValue.parse(sent.getQueryParameter("metainfo"));
        assertEquals(2, meta.size());
        for (Object o : meta) {
            JSONObject info = (JSONObject) o;
            assertEquals("market://x", info.get("installurl"));
            assertEquals("game://run", info.get("executeurl"));
        }
        assertEquals("ios", ((JSONObject) meta.get(1)).get("os"));
    }

    /** The device's contacts provider, one row per phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * The provider ignores the selection and returns all three rows, so any filtering by type
         * happens in the plugin. The row values line up with the projection in the order ID,
         * number, name, type.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1L, "010-1234-5678", "Kim", Phone.TYPE_MOBILE});
            c.addRow(new Object[] {2L, "02-555-1234", "Lee", Phone.TYPE_HOME});
            c.addRow(new Object[] {3L, "010-9999-0000", "Park", Phone.TYPE_MOBILE});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactListHoldsOnlyMobileNumbersWithoutDashes() {
        startGame();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SendSMSManager.getContactList("Game");
        String last = unity().get(unity().size() - 1);
        assertTrue(last.startsWith("Game.ContactList: "));
        // The prefix "Game.ContactList: " is 18 characters long, so substring(18) leaves the JSON
        // object with its "data" array.
        JSONArray data = (JSONArray) ((JSONObject) JSONValue.parse(last.substring(18))).get("data");
        assertEquals(2, data.size());
        JSONObject first = (JSONObject) data.get(0);
        assertEquals(1L, first.get("CONTACT_ID"));
        // Of the three rows, the two mobile numbers come back with their dashes stripped:
        // "010-1234-5678" becomes "01012345678", and the home number is dropped.
        assertEquals("01012345678", first.get("NUMBER"));
        assertEquals("Kim", first.get("DISPLAY_NAME"));
        assertEquals("01099990000", ((JSONObject) data.get(1)).get("NUMBER"));
    }

    @Test
    public void sendSmsSendsNothingFromATabletAndSplitsLongMessagesOnAPhone() {
        startGame();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Phone type NONE makes the plugin report Tablet, and nothing is sent.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        SendSMSManager.SendSMS("Game", "01012345678", "hello");
        assertEquals("Game.IsTablet: Tablet", unity().get(unity().size() - 1));
        assertNull(sms.getLastSentMultipartTextMessageParams());

        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // A GSM phone type, the messaging feature and a registered SMS service together let
        // SmsManager accept the send under Robolectric.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        installSmsService();
        // 400 characters exceed one SMS, so the text must be split into several parts that join
        // back to the original.
        String text = "x".repeat(400);
        SendSMSManager.SendSMS("Game", "01012345678", text);
        assertEquals("Game.IsTablet: Phone", unity().get(unity().size() - 1));
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("01012345678", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        assertEquals(text, String.join("", sent.getParts()));
    }

    /** The phone's SMS service, which SmsManager asks for the subscription to send with. */
    static void installSmsService() {
        try {
            Class<?> isms = Class.forName("com.android.internal.telephony.ISms");
            // The proxy answers every call by its return type: 1 for int, false for boolean, a new
            // Binder for IBinder, and null for anything else.
            Object service = java.lang.reflect.Proxy.newProxyInstance(isms.getClassLoader(), new Class<?>[] {isms},
                    (proxy, method, args) -> {
                        Class<?> t = method.getReturnType();
                        if (t == int.class) return 1;
                        if (t == boolean.class) return false;
                        if (t == android.os.IBinder.class) return new android.os.Binder();
                        return null;
                    });
            // Registered as "isms", which is the service name SmsManager looks up.
            org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", (Class) isms, (android.os.IInterface) service);
        } catch (ClassNotFoundException e) {
            // If the internal interface is absent from the runtime, the test fails at once instead
            // of sending nothing.
            throw new AssertionError(e);
        }
    }

    /** A GSM SMS-DELIVER PDU carrying the body in UCS-2. */
    static byte[] pdu(String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 0x04, 4, (byte) 0x81, 0x10, 0x32, 0, 0x08});
        out.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x01, 0, 0, 0});
        // One byte holding the length of the UCS-2 text in bytes, followed by the text itself.
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    static void receiveSms(Application app, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {pdu(body)});
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the plugin's receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signupInfoSetsCookiesReadsTheCodeAndStops() {
        // The +82 country prefix is expected to come back as a leading 0: "+821012345678" becomes
        // "01012345678" in the cookie.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+821012345678");
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("me@mail.example", "com.google"));
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("me@mail.example", "com.other"));
        // Three accounts yield emailListSize=1: the same address under two account types, plus a
        // name without an @ sign, leave one listed address.
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("nickname", "com.other"));
        WemeSignupInfoManager.start(app);
        CookieManager cookies = CookieManager.getInstance();
        // Each of the three servers must receive the same phone and email cookies.
        for (String server : new String[] {"http://platform.example", "http://test.platform.example", "http://dev.platform.example"}) {
            String c = cookies.getCookie(server);
            assertTrue(c, c.contains("phoneNumber=01012345678"));
            assertTrue(c, c.contains("emailListSize=1"));
            assertTrue(c, c.contains("emailList1=me@mail.example"));
        }

        receiveSms(app, "[위미] 인증번호 [482913]");
        assertTrue(cookies.getCookie("http://platform.example").contains("verificationCode=482913"));
        // A message without a code leaves the previously stored verification code in place.
        receiveSms(app, "see you at 7");
        assertTrue(cookies.getCookie("http://platform.example").contains("verificationCode=482913"));

        WemeSignupInfoManager.stop(app);
        String left = cookies.getCookie("http://platform.example");
        assertTrue(left == null || left.isEmpty());
        // Stopping clears the cookies and unregisters the SMS receiver, so later broadcasts reach
        // nothing.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
