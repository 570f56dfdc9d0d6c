/*
 * Wraps one expose for the promotion views: the constructor decodes its cached image once, and the
 * views later call handleOnClickEvent with their activity. The click report goes to the server on
 * a pool thread, while the app or link is started on the caller's thread.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.promotion.PromotionImageCacheManager;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionRunType;
import com.valdaria.weme.util.AppUtil;

/** An expose with its cached image, and what a tap on it does. */
class PromotionData {
    private static final String TAG = "PromotionData";

    private final WmPromotionExpose promotionExpose;

    private final Bitmap imageBitmap;

    PromotionData(Context context, WmPromotionExpose promotionExpose) {
        this.promotionExpose = promotionExpose;
        // BitmapFactory.decodeFile returns null when the cache file is absent or can't be decoded,
        // so the view then shows no image. The cache is read only here, so an image downloaded
        // after this object is built is not picked up.
        this.imageBitmap = BitmapFactory.decodeFile(PromotionImageCacheManager.getImageFile(context, promotionExpose).getPath());
    }

    WmPromotionExpose getPromotionExpose() {
        return promotionExpose;
    }

    Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * Sends the click, then runs the promotion: a browser promotion opens its link; an app
     * promotion starts the installed app by its URL scheme, else opens its link.
     */
    void handleOnClickEvent(Activity activity) {
        // The id is read here on the caller's thread, so the background task only needs a long and
        // not the expose.
        final long promotionId = promotionExpose.getPromotionId();
        // The click report is a network request, so it runs on a pool thread and the tap does not
        // wait for it.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                WmLog.d(TAG, "click: " + PromotionService.click(promotionId));
            }
        });
        String urlScheme = promotionExpose.getUrlScheme();
        String linkUrl = promotionExpose.getLinkUrl();
        // An empty or null link gives no target, so a browser promotion without a link ends at the
        // check below.
        Uri target = TextUtils.isEmpty(linkUrl) ? null : Uri.parse(linkUrl);
        // The scheme replaces the link only when the run type is app and some installed app
        // handles it. Otherwise the link, if any, is opened instead.
        if (promotionExpose.getRunType() == WmPromotionRunType.WM_PROMOTION_RUN_APP && AppUtil.isInstalled(activity, urlScheme)) {
            target = AppUtil.toUri(urlScheme);
        }
        if (target == null) {
            WmLog.e(TAG, "nothing to run: " + promotionExpose);
            return;
        }
        // When no app on the device handles the target URI, startActivity throws. That is logged
        // here rather than passed to the view's click handler.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
        } catch (ActivityNotFoundException e) {
            WmLog.e(TAG, "can not run " + target, e);
        }
    }
}
