import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renrelio.arksphere.AsUnityPlayerNativeActivity;
import com.renrelio.arksphere.AsUnityPlayerProxyActivity;
import com.renrelio.arksphere.KakaoLinkManager;
import com.renrelio.arksphere.SendSMSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Android starts the plug-in, then this plays the game's scripts and prints what Unity received. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: a tablet, no messenger installed.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        // Android launches the proxy activity, which hands over to the game activity.
        AsUnityPlayerProxyActivity proxy = Robolectric.buildActivity(AsUnityPlayerProxyActivity.class).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        System.out.println("launched: " + next.getComponent().getClassName());
        Robolectric.buildActivity(AsUnityPlayerNativeActivity.class, next).setup();

        // Unity's scripts call the plug-in.
        KakaoLinkManager.sendAppData("Invite", "ArkSphere", "Come and play", "market://details?id=com.renrelio.arksphere", "arksphere://start");
        SendSMSManager.SendSMS("Invite", "01012345678", "Come and play ArkSphere");

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.type == Log.INFO) {
                System.out.println("Unity received " + item.msg);
            }
        }
    }
}
