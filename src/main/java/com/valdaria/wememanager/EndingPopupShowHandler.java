/*
 * Broker handler for the ending popup show request: it packs activity, uri, requestId, params and
 * callback into an EndingPopupShowTask and schedules it with UiThreadManager.runOnUiThread.
 */
package com.valdaria.wememanager;

import android.app.Activity;

import com.valdaria.weme.broker.WmInterfaceBroker;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry;
import com.valdaria.weme.common.UiThreadManager;

import java.util.Map;

class EndingPopupShowHandler implements WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler {
    @Override
    public void handle(Activity activity, String uri, String requestId, Map<String, Object> params,
            WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
        UiThreadManager.runOnUiThread(new EndingPopupShowTask(params, callback, uri, requestId, activity));
    }
}
