/*
 * Runs the plug-in end to end under Robolectric. The proxy activity is built, and the intent it
 * starts opens the game activity. The plug-in's static entry points are then called as Unity
 * scripts would call them. After that the SDK is started against a local PlatformServer, logs in
 * and asks the broker for a banner. The test must idle the main looper itself, because SDK
 * callbacks are posted there; await and the final loop do this between short sleeps. Each step
 * waits for its answer before the next begins, and at the end the INFO entries logged under the
 * Unity tag are printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renrelio.arksphere.AsUnityPlayerNativeActivity;
import com.renrelio.arksphere.AsUnityPlayerProxyActivity;
import com.renrelio.arksphere.KakaoLinkManager;
import com.renrelio.arksphere.SendSMSManager;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.stub.PlatformServer;
import com.valdaria.wememanager.WemeManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Android starts the plug-in, then this plays the game's scripts and prints what Unity received. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * The gate answer the PlatformServer is seeded with: an open status, a refresh interval, one
     * login action, and one banner promotion whose runType is browser.
     */
    private static final String SEED = "{\"gameId\":\"arksphere\",\"status\":\"open\",\"refreshInterval\":600,"
            + "\"restricted\":{},\"actions\":[{\"actionCode\":\"login\"}],\"promotions\":["
            + "{\"promoId\":1,\"exposeType\":\"banner\",\"runType\":\"browser\",\"linkUrl\":\"http://promo.example/1\",\"image\":\"banner.png\"}]}";

    /** Runs the main looper until the SDK's callback has answered. */
    static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Idling runs whatever was posted to the main looper, such as the SDK's callbacks, and the
        // sleep gives background threads time to work. There is no timeout, so this spins until a
        // value is set.
        while (answer.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: a tablet, no messenger installed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        // Android launches the proxy activity, which hands over to the game activity.
        AsUnityPlayerProxyActivity proxy = Robolectric.buildActivity(AsUnityPlayerProxyActivity.class).setup().get();
        // This is the intent the proxy passed to startActivity, and building the game activity
        // from it gives that activity the same extras.
        Intent next = shadowOf(proxy).getNextStartedActivity();
        System.out.println("launched: " + next.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(AsUnityPlayerNativeActivity.class, next).setup().get();

        // Unity's scripts call the plug-in.
        KakaoLinkManager.sendAppData("Invite", "ArkSphere", "Come and play", "market://details?id=com.renrelio.arksphere", "arksphere://start");
        SendSMSManager.SendSMS("Invite", "01012345678", "Come and play ArkSphere");

        // The game starts the SDK against the platform's stand-in, logs in and shows a banner.
        PlatformServer platform = PlatformServer.start(SEED);
        // Both stay null until their callback fires, which is what await polls for.
        AtomicReference<WmError> started = new AtomicReference<>(), loggedIn = new AtomicReference<>();
        WmCore.start(game, new WmConfiguration(WmServerZone.WM_SERVER_ZONE_REAL, "AS01", "1.0.0", "arksphere.example",
                "google", platform.url("/gate")), started::set);
        System.out.println("start: " + await(started));
        WmCore.getInstance().login(new WmAuthData("email", "ann@mail.example", "token"), loggedIn::set);
        System.out.println("login: " + await(loggedIn) + " player " + WmCore.getInstance().getPlayerKey());
        WemeManager.initialize();
        WemeManager.requestAsyncBroker(game, "{\"uri\":\"wemePromotionUI://showBannerPromotion\",\"requestId\":\"1\","
                + "\"params\":{\"orientation\":\"portrait\"}}", "Promotion", "OnShown");
        // Polls until a Unity log entry starts with the object and method named in the broker
        // request, Promotion.OnShown.
        while (ShadowLog.getLogsForTag("Unity").stream().noneMatch(item -> item.msg.startsWith("Promotion.OnShown"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        platform.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.type == Log.INFO) {
                System.out.println("Unity received " + item.msg);
            }
        }
    }
}
