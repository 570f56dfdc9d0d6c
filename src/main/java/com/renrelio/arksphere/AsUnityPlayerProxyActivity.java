/*
 * Launches one of two Unity player activities, chosen by the device's API level, and then closes
 * itself so it does not stay on the back stack.
 */
package com.renrelio.arksphere;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class AsUnityPlayerProxyActivity extends Activity {
    private static String TAG = "Unity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
	// Index 0 is used below GINGERBREAD and index 1 from GINGERBREAD up, so the order of these
	// names matters.
	final String[]	nextActivity =	{ 
				"com.renrelio.arksphere.AsUnityPlayerActivity", 
				"com.renrelio.arksphere.AsUnityPlayerNativeActivity"
			};
	try {
			boolean supportNativeActivity	=	Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
			Class<?>	activityToStart	=	Class.forName(nextActivity[supportNativeActivity ? 1 : 0]); 
			// Create Intent target
			Intent	i	=	new Intent(this, activityToStart);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);   // Change activity without animation
			// Replace current activity with the specified activity
			startActivity(i); 
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}	finally
			{
			// This runs even when the class lookup fails, so the proxy always finishes; in that
			// case no activity is started.
			this.finish();
			}
    }
    protected void onResume()
    {
		Log.d(TAG, "onResume()");
        super.onResume();
    }
    protected void onPause()
    {
		Log.d(TAG, "onPause()");
        super.onPause();
    }
}
