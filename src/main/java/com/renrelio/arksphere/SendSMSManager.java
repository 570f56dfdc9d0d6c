/*
 * Gives Unity code two static calls on the current activity. One reads the device contacts, keeps
 * mobile numbers and returns them as a JSON string to a named Unity object. The other reports
 * whether the device has telephony and, on a phone, sends a text split into as many parts as the
 * SMS layer needs. Both rely on UnityPlayer.currentActivity being set.
 */
package com.renrelio.arksphere;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SendSMSManager extends UnityPlayer {

	// Environment Variables
	private static Charset SMSCharset = Charset.forName("UTF-8");
	private static String SMSEncoding = SMSCharset.name();
	private static String encoding = "UTF-8";
	private static String TAG = "SmsManager";


	public SendSMSManager(ContextWrapper contextwrapper) {
		super(contextwrapper);
	}
	public static void getContactList(String returnObject) {
	    Log.d(TAG, "getContactList()");
	    Activity activity =	UnityPlayer.currentActivity;
	    // One row per phone number of each contact
	    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; 
	    // The column order sets the cursor indexes used below: 0 is the contact id, 1 the number,
	    // 2 the display name and 3 the type.
	    String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.TYPE
	    };
	    String[] selectionArgs = null;
	    String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	    String filter = null;
	    
	    // managedQuery leaves the cursor's lifecycle to the activity, so the cursor is not closed
	    // here.
	    Cursor contactCursor = activity.managedQuery(uri, projection, filter, selectionArgs, sortOrder);
	    
	    JSONArray contactArray = new JSONArray();
	    JSONObject json;
	    String phonenumber;
	    int ITEM_TYPE =3;
	    // An empty result skips the loop and still sends {"data":[]}.
	    if(contactCursor.moveToFirst()) {
	    	do  {
	    		int  category = contactCursor.getInt(ITEM_TYPE);
	    		if (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == category) {
		    		json = new JSONObject();
		    		// Dashes are stripped, so 010-1234-5678 becomes 01012345678; other separators
		    		// such as spaces stay.
		    		phonenumber = contactCursor.getString(1).replaceAll("-", "");  
		    		json.put("CONTACT_ID", contactCursor.getLong(0));
		    		json.put("NUMBER",phonenumber);
		    		json.put("DISPLAY_NAME", contactCursor.getString(2));
		    		contactArray.add(json);
		    		
	    	    	Log.d(TAG, phonenumber);

	    	    	Log.d(TAG, contactCursor.getString(2));
	    		}
	    	} while(contactCursor.moveToNext());
	    }
	
	    JSONObject contactlist = new JSONObject();
	    contactlist.put("data", contactArray);

	    // The result has the shape {"data":[{"CONTACT_ID":..,"NUMBER":..,"DISPLAY_NAME":..}, ...]}
	    // and is sorted by display name.
	    UnityPlayer.UnitySendMessage(returnObject, "ContactList" , contactlist.toString());	    
		}
	
	public static void SendSMS(String returnObject, String phonenumber, String message)  {
	
		Activity activity =	UnityPlayer.currentActivity;
		Context context	=	activity.getApplicationContext();
		Log.d(TAG, "SendSMS()" + message);
		TelephonyManager	tManager	=	(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without telephony are treated as tablets
		if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			Log.d(TAG, "SendSMS() Tablet");
			// On a device without a phone radio only Tablet is reported and no SMS is sent.
			UnityPlayer.UnitySendMessage(returnObject, "IsTablet", "Tablet");	
		}
		else
		{
			Log.d(TAG, "SendSMS() IsTablet Phone");
			UnityPlayer.UnitySendMessage(returnObject, "IsTablet", "Phone");	
			try {
				if (SMSCharset.equals(Charset.forName(encoding))) {
					message	=	new String(message.getBytes(encoding), SMSEncoding);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Sending part
			SmsManager smsMgr = SmsManager.getDefault();
			// divideMessage splits the text to fit SMS size limits; with null sent and delivery
			// intents, the caller gets no report of whether sending succeeded.
			ArrayList<String> sendMsg = smsMgr.divideMessage(message);
			smsMgr.sendMultipartTextMessage(phonenumber, null, sendMsg, null, null);
		}
	}
}
