/*
 * Prepares web signup data for a set of platform hosts. start checks three permissions, clears all
 * WebView cookies and writes the device phone number and account emails as cookies. It also
 * registers an SMS receiver that turns a matching verification message into another cookie. stop
 * clears the cookies again and unregisters that receiver. The receiver is held in the static
 * smsReceiver field, so stop must follow a start on the same context, and a second start replaces
 * the reference to the first receiver. Every cookie is written to the same three hosts through
 * setCookie.
 */
package com.renrelio.arksphere;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WemeSignupInfoManager {
    private static final String BETA_SERVER = "http://test.platform.example";
    private static final String ALPHA_SERVER = "http://dev.platform.example";
    private static final String REAL_SERVER = "http://platform.example";

    private static final String TAG = "WemeSignupInfoManager";

    public static void start(Context context) {
	try {
	    Log.d(TAG, "[start] IN");

	    Log.d(TAG, "[start] Check Permissions");
	    // The permission results are only logged, and start carries on whether or not each one is
	    // granted; any exception later in start is caught and logged.
	    checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);
	    checkPermission(context, android.Manifest.permission.GET_ACCOUNTS);
	    checkPermission(context, android.Manifest.permission.RECEIVE_SMS);

	    Log.d(TAG, "[start] Init Cookie");
	    // Cookies are cleared before new ones are written, so stale values from an earlier run are
	    // dropped; this removes every WebView cookie, not only these keys.
	    initCookie(context);

	    Log.d(TAG, "[start] Get phone number");
	    String phoneNumber = DeviceInfoUtil.getPhoneNumber(context);
	    setPhoneNumberCookie(phoneNumber);

	    Log.d(TAG, "[start] Get email list");
	    String[] emailList = DeviceInfoUtil.getEmails(context);
	    setEmailListCookie(emailList);

	    Log.d(TAG, "[start] Register SMS Receiver");
	    smsReceiver = new SMSReceiver();
	    context.registerReceiver(smsReceiver, new android.content.IntentFilter(SMSReceiver.SMS_RECEIVED_ACTION));

	    Log.d(TAG, "[start] OUT");
	} catch (Exception e) {
	    Log.e(TAG, e.toString());
	}
    }

    public static void stop(Context context) {
	try {
	    Log.d(TAG, "[stop] IN");
	    
	    initCookie(context);

	    Log.d(TAG, "[stop] Unregister SMS receiver");
	    // If start never registered a receiver here, the failure is caught and logged below.
	    context.unregisterReceiver(smsReceiver);

	    Log.d(TAG, "[stop] OUT");
	} catch (Exception e) {
	    Log.e(TAG, e.toString());
	}
    }

    private static void setPhoneNumberCookie(String phoneNumber) {
	String phoneNumberCookieKey = "phoneNumber";
	StringBuffer phoneNumberCookie = new StringBuffer(phoneNumberCookieKey).append("=")
		.append(phoneNumber);
	setCookie(phoneNumberCookie.toString());
    }

    private static void setEmailListCookie(String[] emailList) {
	String emailListPrefix = "emailList";
	String emailListSizeKey = "emailListSize";

	StringBuffer emailListSizeCookie = new StringBuffer(emailListSizeKey).append("=").append(
		emailList.length);
	setCookie(emailListSizeCookie.toString());

	// Keys are numbered from 1: two accounts give emailListSize=2, emailList1=<first> and
	// emailList2=<second>.
	for (int i = 1; i <= emailList.length; i++) {
	    StringBuffer emailListCookie = new StringBuffer(emailListPrefix).append(i).append("=")
		    .append(emailList[i - 1]);
	    setCookie(emailListCookie.toString());
	}
    }

    private static void setVerificationCodeCookie(String verificationCode) {
	String verificationCodeKey = "verificationCode";
	StringBuffer verificationCodeCookie = new StringBuffer(verificationCodeKey).append("=")
		.append(verificationCode);
	setCookie(verificationCodeCookie.toString());
	Log.d(TAG, "setVerificationCode");
    }

    private static void initCookie(Context context) {
	Log.d(TAG, "initCookie");
	// The sync manager instance must exist before sync is called here and in setCookie, so
	// initCookie has to run before any setCookie call.
	CookieSyncManager.createInstance(context);
	CookieManager cookieManager = CookieManager.getInstance();
	cookieManager.removeAllCookie();
	CookieSyncManager.getInstance().sync();
    }

    private static void setCookie(String value) {
	// Only the cookie name is logged
	Log.d(TAG, "setCookie: " + value.split("=", 2)[0]);
	CookieManager cookieManager = CookieManager.getInstance();

	cookieManager.setCookie(ALPHA_SERVER, value);
	cookieManager.setCookie(BETA_SERVER, value);
	cookieManager.setCookie(REAL_SERVER, value);

	CookieSyncManager.getInstance().sync();
    }

    /**
     * Returns true only when the permission is defined and granted to this package; an unknown
     * permission name is logged and gives false.
     */
    public static boolean checkPermission(Context context, String permission) {
	Log.d(TAG, "Check permission: " + permission);

	boolean isPermitted = false;

	try {
	    PackageManager packageManager = context.getPackageManager();
	    PermissionInfo pmInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
	    Log.d(TAG, "Check permission : " + permission + " protection level : "
		    + pmInfo.protectionLevel);

	    if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
		Log.e(TAG, "Not granted permission : " + permission);
	    } else {
		isPermitted = true;
	    }
	} catch (PackageManager.NameNotFoundException e) {
	    Log.e(TAG, "Not found permission : " + permission);
	}

	return isPermitted;
    }

    private static class DeviceInfoUtil {
	private static final String TAG = "DeviceInfoUtil";

	public static String getPhoneNumber(Context context) {
	    TelephonyManager telephonyManager = (TelephonyManager) context
		    .getSystemService(Context.TELEPHONY_SERVICE);

	    String phoneNumber = telephonyManager.getLine1Number();

	    if (phoneNumber == null) {
		phoneNumber = "";
	    }

	    // Every +82 in the number becomes 0, so +821012345678 gives 01012345678; a missing number
	    // stays empty.
	    phoneNumber = phoneNumber.replace("+82", "0");

	    Log.d(TAG, "getPhoneNumber: " + phoneNumber);

	    return phoneNumber;
	}

	/**
	 * Returns the account names that match the platform email pattern, without duplicates and in
	 * account order; with no such accounts the array is empty.
	 */
	public static String[] getEmails(Context context) {
	    List<String> emailList = new ArrayList<String>();

	    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    Account[] accounts = AccountManager.get(context).getAccounts();
	    for (Account account : accounts) {
		if (emailPattern.matcher(account.name).matches()) {
		    Log.d(TAG, "email name: " + account.name + ", type: " + account.type);
		    if (!emailList.contains(account.name)) {
			emailList.add(account.name);
		    }
		}
	    }

	    String[] emails = new String[emailList.size()];
	    emailList.toArray(emails);

	    return emails;
	}
    }

    public static class SMSReceiver extends BroadcastReceiver {
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
	    try {
		String action = intent.getAction();

		if (!SMS_RECEIVED_ACTION.equals(action)) {
		    return;
		}

		Bundle msgRcvdBundle = intent.getExtras();
		if (msgRcvdBundle != null) {
		    Object[] pdusObj = (Object[]) msgRcvdBundle.get("pdus");
		    if (pdusObj != null) {
			SmsMessage[] msgs = new SmsMessage[pdusObj.length];

			for (int i = 0; i < pdusObj.length; i++) {
			    // Each PDU is parsed and checked on its own, so a later matching part overwrites
			    // the cookie set by an earlier one.
			    msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
			    String messageBody = msgs[i].getMessageBody();

			    // Only bodies that contain both marker strings count. Every digit in such a body
			    // is kept in order, so a body whose only digits are 123456 sets the cookie to
			    // 123456.
			    if (messageBody.contains("[위미]") && messageBody.contains("인증번호")) {
			    	// Keep only the digits of the message
			    	String verificationCode = messageBody.replaceAll("[^0-9]", "");

			    	WemeSignupInfoManager.setVerificationCodeCookie(verificationCode);
			    }
			}
		    }
		}
	    } catch (Exception e) {
		Log.e(TAG, e.toString());
	    }
	}
    }

    /**
     * Shared between start, which assigns it, and stop, which unregisters it.
     */
    private static BroadcastReceiver smsReceiver;
}
