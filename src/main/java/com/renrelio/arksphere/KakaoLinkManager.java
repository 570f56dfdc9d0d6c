/*
 * Gives Unity code a static entry point that builds install and execute metadata for each
 * platform. It hands that metadata, with the title and message, to KakaoLink from the current
 * Unity activity. It reports the outcome to a named Unity object.
 */
package com.renrelio.arksphere;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class KakaoLinkManager extends UnityPlayer{
	private static String	encoding =	"UTF-8";
	public KakaoLinkManager(ContextWrapper contextwrapper)
	{
		super(contextwrapper);
	}
	
	public static void sendAppData(String returnObject, String title, String msg, String installurl, String executeurl) throws PackageManager.NameNotFoundException
	{
		
		Activity activity =	UnityPlayer.currentActivity;
		
		// Install/execute meta info for each platform
		ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
		// Hashtable rejects null values, so a null installurl or executeurl throws before any
		// message reaches Unity.
		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
			metaInfoAndroid.put("os", "android");
			metaInfoAndroid.put("devicetype", "phone");
			metaInfoAndroid.put("installurl", installurl);
			metaInfoAndroid.put("executeurl", executeurl);
		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
			metaInfoIOS.put("os", "ios");
			metaInfoIOS.put("devicetype", "phone");
			metaInfoIOS.put("installurl", installurl);
			metaInfoIOS.put("executeurl", executeurl);
		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);
			
			final KakaoLink kakaoLink = KakaoLink.getLink(activity);
			
			if (!kakaoLink.isAvailableIntent()) 
			{
				// Only this failure string is sent when the intent is unavailable; nothing is
				// opened.
				UnityPlayer.UnitySendMessage(returnObject, "receiveKakaoLink", "Failed");
			}
			else
			{
				// Success is reported before the link is opened, so an exception from the package
				// lookup below still comes after a Success message.
				UnityPlayer.UnitySendMessage(returnObject, "receiveKakaoLink", "Success");
				
				kakaoLink.openKakaoAppLink(activity, "http://weme.example/", msg, activity.getPackageName(), activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
							title, encoding, metaInfoArray);						
			}
	}
}
