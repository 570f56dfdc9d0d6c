/*
 * Runs one ending popup request on the UI thread: it checks the "orientation" parameter, maps it
 * to a display orientation and asks WmPromotionUI to show the ending popup. Every outcome goes
 * back through the broker callback as a string built from the stored uri and requestId. Bad input
 * gets exactly one error response and nothing is shown. A shown popup can yield several responses,
 * one for the show result and one per banner or button event, each tagged with an "action" name.
 */
package com.valdaria.wememanager;

import android.app.Activity;
import android.text.TextUtils;

import com.valdaria.weme.WmError;
import com.valdaria.weme.broker.InterfaceBrokerUtil;
import com.valdaria.weme.broker.WmInterfaceBroker;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;
import com.valdaria.weme.promotion.ui.WmPromotionUI;

import org.json.simple.JSONObject;

import java.util.Map;

class EndingPopupShowTask implements Runnable {
    /**
     * Holds only the request context; no work happens until run is called, which
     * EndingPopupShowHandler schedules on the UI thread.
     */
    EndingPopupShowTask(Map params, WmInterfaceBroker.WmInterfaceBrokerCallback callback, String uri, String requestId, Activity activity) {
        this.params = params;
        this.callback = callback;
        this.uri = uri;
        this.requestId = requestId;
        this.activity = activity;
    }

    private final Map params;
    private final WmInterfaceBroker.WmInterfaceBrokerCallback callback;
    private final String uri;
    private final String requestId;
    private final Activity activity;

    @Override
    public void run() {
        WmError result = null;
        // An empty map or one without the "orientation" key gets "invalid parameter", while a
        // present key with a bad value gets "orientation invalid" below; all failures share the
        // same module name and code.
        if (params.size() == 0 || !params.containsKey("orientation")) {
            result = WmError.getResult(
                    "WmInterfaceBroker",
                    268435458,
                    "invalid parameter");

            callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
        } else {
            // The value must be a String; any other type makes this cast throw ClassCastException
            // before a response is sent.
            String orientationParam = (String) params.get("orientation");
            // isEmpty is true for both null and "", so a key mapped to null ends here too.
            if (TextUtils.isEmpty(orientationParam)) {
                result = WmError.getResult(
                        "WmInterfaceBroker",
                        268435458,
                        "orientation invalid");
                callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
                return;
            } 

            // Portrait is only a starting value: both matching branches overwrite it and any other
            // text returns early, so the show call always gets an explicitly matched orientation.
            // Matching ignores case, so "Landscape" gives landscape and "up" gives an error.
            WmPromotionDisplayOrientation orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
            if ("portrait".equalsIgnoreCase(orientationParam)) {
                orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
            } else if ("landscape".equalsIgnoreCase(orientationParam)) {
                orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE;
            } else {
                result = WmError.getResult(
                        "WmInterfaceBroker",
                        268435458,
                        "orientation invalid");
                callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
                return;
            }

            // From here one request can yield several responses with the same requestId, told
            // apart only by the "action" value in the extra JSON.
            WmPromotionUI.showEndingPopupPromotion(activity,
                    orientation,
                    new WmPromotionUI.WmEndingPopupPromotionUICallback() {
                        @Override
                        public void onShow(WmError result) {
                            JSONObject extraResponse = new JSONObject();
                            extraResponse.put("action", "onShow");
                            // A null result means the popup was shown; a non-null one is sent as
                            // an error that still carries action "onShow".
                            if (result == null) {
                                callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, extraResponse));
                            } else {
                                callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result, extraResponse));
                            }
                        }

                        @Override
                        public void onClickBanner() {
                            JSONObject extraResponse = new JSONObject();
                            extraResponse.put("action", "onClickBanner");
                            callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, extraResponse));
                        }

                        @Override
                        public void onClickClose() {
                            JSONObject extraResponse = new JSONObject();
                            extraResponse.put("action", "onClickClose");
                            callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, extraResponse));
                        }

                        @Override
                        public void onClickExit() {
                            JSONObject extraResponse = new JSONObject();
                            extraResponse.put("action", "onClickExit");
                            callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, extraResponse));
                        }

                        @Override
                        public void onClickOtherGames() {
                            JSONObject extraResponse = new JSONObject();
                            extraResponse.put("action", "onClickOtherGames");
                            callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, extraResponse));
                        }
                    });
        }
    }
}
