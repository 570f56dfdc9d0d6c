/*
 * Stand-in for the messenger's link library (outside code that no registry serves): only what
 * KakaoLinkManager calls. It asks the PackageManager for an app that handles kakaolink:// and
 * starts a view intent whose URI carries every argument.
 */
package com.renrelio.arksphere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class KakaoLink {
    private static final String SCHEME = "kakaolink://sendurl";

    private final Context context;

    private KakaoLink(Context context) {
        this.context = context;
    }

    public static KakaoLink getLink(Context context) {
        return new KakaoLink(context);
    }

    public boolean isAvailableIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
            String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
        JSONArray metaInfo = new JSONArray();
        for (Map<String, String> info : metaInfoArray) {
            metaInfo.add(new JSONObject(info));
        }
        StringBuilder uri = new StringBuilder(SCHEME);
        try {
            uri.append("?msg=").append(URLEncoder.encode(message, encoding))
                    .append("&url=").append(URLEncoder.encode(url, encoding))
                    .append("&appid=").append(URLEncoder.encode(appId, encoding))
                    .append("&appver=").append(URLEncoder.encode(appVer, encoding))
                    .append("&appname=").append(URLEncoder.encode(appName, encoding))
                    .append("&type=app")
                    .append("&metainfo=").append(URLEncoder.encode(metaInfo.toJSONString(), encoding));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(encoding, e);
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
    }
}
