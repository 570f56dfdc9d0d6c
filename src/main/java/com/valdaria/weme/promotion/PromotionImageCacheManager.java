package com.valdaria.weme.promotion;

import android.content.Context;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Keeps the image of each expose in the app's cache folder, named by its promotion id. */
public class PromotionImageCacheManager {
	private static final String TAG = "PromotionImageCacheManager";

	private PromotionImageCacheManager() {
	}

	/** Downloads the images of the promotion's exposes that are not cached yet. */
	public static void intialize(final Context context, final WmPromotion promotion) {
		final List<WmPromotionExpose> exposes = new ArrayList<WmPromotionExpose>(promotion.getBannerExposeList());
		exposes.addAll(promotion.getPopupExposeList());
		exposes.addAll(promotion.getStationExposeList());
		for (final WmPromotionExpose expose : exposes) {
			final File file = getImageFile(context, expose);
			if (file.exists() || expose.getImageUrl() == null) {
				continue;
			}
			final HttpManager.HttpResponseData answer = HttpManager.requestGET(expose.getImageUrl(), HttpManager.HttpResponseType.BYTES);
			if (!answer.isSuccess()) {
				WmLog.e(TAG, "image of " + expose.getPromotionId() + ": " + answer);
				continue;
			}
			try {
				file.getParentFile().mkdirs();
				final FileOutputStream out = new FileOutputStream(file);
				out.write((byte[]) answer.getBody());
				out.close();
			} catch (IOException e) {
				WmLog.e(TAG, "image of " + expose.getPromotionId(), e);
			}
		}
	}

	/** Where the expose's image is kept. */
	public static File getImageFile(final Context context, final WmPromotionExpose expose) {
		return new File(new File(context.getCacheDir(), "weme_promotion"), expose.getPromotionId() + ".img");
	}
}
