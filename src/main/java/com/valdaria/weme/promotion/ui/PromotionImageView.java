package com.valdaria.weme.promotion.ui;

import android.content.Context;
import android.widget.ImageView;

/** The image of one promotion; its tag is the PromotionData it shows. */
class PromotionImageView extends ImageView {
    PromotionImageView(Context context) {
        super(context);
    }
}
