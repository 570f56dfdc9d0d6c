/*
 * Shows promotion images in a full-screen translucent dialog as pages of a ViewFlipper, one page
 * per PromotionData, with arrows, a page counter, a "more" button and a close control. The
 * constructor builds every page from the list and wires the controls. onCreate sets the content
 * and starts auto-flipping, which a Handler drives by reposting flipTask every interval until
 * stopFlipping removes it. Arrow clicks, swipes and the auto-flip all move the flipper and then
 * refresh the page labels and the more button, so the flipper's displayed index must keep matching
 * the index into promotionDataList. The owner calls onPause and onResume to pause the timer and to
 * drop a promotion that a refetch no longer lists.
 */
package com.valdaria.weme.promotion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotion.WmPromotionCallback;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionRunType;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.ResourceUtil;

import java.util.List;

/**
 * Acts as the flipper's own OnTouchListener, so a horizontal drag beyond the threshold turns the
 * page and a shorter gesture counts as a tap on the shown promotion.
 */
class PopupDialog extends Dialog implements android.view.View.OnTouchListener {

    private static final String TAG = "PopupDialog";

    /**
     * Minimum horizontal travel in pixels, as reported by MotionEvent.getX, between down and up
     * for a gesture to count as a swipe; a travel of exactly 20 or less is treated as a tap.
     */
    private static final float DEFAULT_DRAG_THRESHOLD = 20f;
    /**
     * Delay in milliseconds between automatic page turns, used both for the first post in
     * startFlipping and for each repost from flipTask.
     */
    private static final long DEFAULT_FLIP_INTERVAL = 5000;

    /**
     * Image height caps in dp, chosen by getMaxHeight from the orientation and from whether the
     * screen density is above DENSITY_HIGH, then converted to pixels.
     */
    public static final int IMAGEVIEW_MAX_HEIGHT_PORTRAIT_SW320DP = 409;
    public static final int IMAGEVIEW_MAX_HEIGHT_PORTRAIT_SW360DP = 457;
    public static final int IMAGEVIEW_MAX_HEIGHT_LANDSCAPE_SW320DP = 236;
    public static final int IMAGEVIEW_MAX_HEIGHT_LANDSCAPE_SW360DP = 278;

    private final View contentView;
    private final ViewFlipper viewFlipper;
    private final ImageView leftImageView;
    private final ImageView rightImageView;
    private final TextView currentPageTextView;
    private final TextView totalPageTextView;
    private final Button moreButton;

    /**
     * Built with no Looper argument, so it runs flipTask on the thread that created the dialog;
     * posting and removing flipTask both go through this one handler.
     */
    private final Handler flipHandler;
    private final Runnable flipTask;

    private final Activity activity;
    /**
     * Held in the same order as the flipper's children; getDisplayPromotionData indexes it by the
     * displayed child, and onResume removes from both together, so the caller's list itself can
     * shrink.
     */
    private final List<PromotionData> promotionDataList;
    /**
     * X positions of the last ACTION_DOWN and ACTION_UP on the flipper; only their difference is
     * used.
     */
    private float downX, upX;

    PopupDialog(final Activity activity, WmPromotionDisplayOrientation displayOrientation, final List<PromotionData> promotionDataList) {
        // The translucent full-screen theme keeps the activity visible behind the popup, and the
        // dialog animation is set on the window attributes before any content exists.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        setOwnerActivity(activity);
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

        this.activity = activity;
        this.promotionDataList = promotionDataList;

        // Any orientation other than portrait falls through to the landscape layout.
        if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_popup_port");
        } else {
            contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_popup_land");
        }

        // Computed once for the current screen and applied to every image built below.
        int maxHeight = getMaxHeight(activity, displayOrientation);

        viewFlipper = (ViewFlipper) contentView.findViewWithTag("weme_promotion_ui_popup_image_viewflipper");

        // Each promotion becomes one flipper child, a RelativeLayout wrapping its image, so
        // flipper index i matches list index i. The image is tagged with its PromotionData so
        // onResume can find it with findViewWithTag and remove its wrapper.
        for (PromotionData promotionData : promotionDataList) {
            PromotionImageView imageView = new PromotionImageView(activity);
            // adjustViewBounds together with setMaxHeight keeps the image's aspect ratio while it
            // stays no taller than maxHeight.
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(maxHeight);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(promotionData.getImageBitmap());
            imageView.setTag(promotionData);

            android.widget.RelativeLayout.LayoutParams imageLayoutParams =
                    new android.widget.RelativeLayout.LayoutParams(
                            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                            android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
            imageLayoutParams.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
            imageLayoutParams.addRule(android.widget.RelativeLayout.CENTER_VERTICAL);

            android.widget.RelativeLayout relativeLayout = new android.widget.RelativeLayout(activity);
            relativeLayout.addView(imageView);
            relativeLayout.setGravity(Gravity.CENTER);

            viewFlipper.addView(relativeLayout, imageLayoutParams);

            viewFlipper.setOnTouchListener(this);
        }

        leftImageView = (ImageView) contentView.findViewWithTag("weme_promotion_ui_popup_left_button");
        rightImageView = (ImageView) contentView.findViewWithTag("weme_promotion_ui_popup_right_button");
        currentPageTextView = (TextView) contentView.findViewWithTag("weme_promotion_ui_popup_current_page_textview");
        totalPageTextView = (TextView) contentView.findViewWithTag("weme_promotion_ui_popup_total_page_textview");

        // With two or more pages the arrows turn pages by hand. Each click stops the timer, turns,
        // refreshes the labels and button, then restarts the timer, so the next automatic turn
        // comes a full interval after the click.
        if (viewFlipper.getChildCount() > 1) {
            leftImageView.setVisibility(View.GONE);
            leftImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopFlipping();
                    showPrevIn();
                    updatePageText();
                    updateMoreButton();
                    startFlipping();
                }
            });

            rightImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopFlipping();
                    showNextIn();
                    updatePageText();
                    updateMoreButton();
                    startFlipping();
                }
            });

            updatePageText();
        } else {
            // A single page gets no arrows and no counter, and startFlipping never schedules a
            // turn for it.
            leftImageView.setVisibility(View.GONE);
            rightImageView.setVisibility(View.GONE);
            contentView.findViewWithTag("weme_promotion_ui_popup_page_container").setVisibility(View.GONE);
        }

        moreButton = (Button) contentView.findViewWithTag("weme_promotion_ui_popup_more_button");
        // Reads the displayed entry of promotionDataList, so the list must hold at least one
        // promotion when the dialog is built.
        updateMoreButton();

        // Closing goes through the overridden dismiss, so the timer stops and the today checkbox
        // is honoured.
        contentView.findViewWithTag("weme_promotion_ui_popup_close_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        // Labels are picked by server zone: one pair for the four JP zones, one for the four US
        // zones, and a default pair for any other zone. With no WmCore instance the layout's own
        // texts stay.
        WmCore core = WmCore.getInstance();
        if (core != null) {
            String todayText, moreButtonText;
            WmServerZone serverZone = core.getConfiguration().getServerZone();
            if (serverZone == WmServerZone.WM_SERVER_ZONE_JP_BETA ||
                    serverZone == WmServerZone.WM_SERVER_ZONE_JP_REAL ||
                    serverZone == WmServerZone.WM_SERVER_ZONE_CJP_BETA ||
                    serverZone == WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
                todayText = "今日はこれ以上表示しない。";
                moreButtonText = "もっと見る";
            } else if (serverZone == WmServerZone.WM_SERVER_ZONE_US_BETA ||
                    serverZone == WmServerZone.WM_SERVER_ZONE_US_REAL ||
                    serverZone == WmServerZone.WM_SERVER_ZONE_CUS_BETA ||
                    serverZone == WmServerZone.WM_SERVER_ZONE_CUS_REAL) {
                todayText = "Don't show this for today.";
                moreButtonText = "more";
            } else {
                todayText = "오늘 하루 보지 않기";
                moreButtonText = "상세보기";
            }
            TextView todayTextView = (TextView) contentView.findViewWithTag("weme_promotion_ui_popup_today_textview");
            todayTextView.setText(todayText);
            moreButton.setText(moreButtonText);
        }

        flipHandler = new Handler();

        // Turns one page and reposts itself, so once posted it repeats every interval until
        // stopFlipping or startFlipping removes it. On the last page showNextOut wraps to the
        // first page with the reverse slide, so with 3 pages the order runs 0, 1, 2, 0, 1 and so
        // on.
        flipTask = new Runnable() {
            @Override
            public void run() {
                WmLog.d(TAG, "run flipTask");
                int currentIndex = viewFlipper.getDisplayedChild();
                int totalPage = viewFlipper.getChildCount();

                if (currentIndex < totalPage - 1) {
                    showNextIn();
                } else {
                    showNextOut();
                }

                updatePageText();
                updateMoreButton();

                flipHandler.postDelayed(flipTask, DEFAULT_FLIP_INTERVAL);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WmLog.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // The view tree was fully built and wired in the constructor; it is attached to the window
        // only here.
        setContentView(contentView);

        // Does nothing when there is only one page, since startFlipping requires at least two
        // children.
        startFlipping();
    }

    @Override
    public void dismiss() {
        WmLog.d(TAG, "dismiss");

        stopFlipping();

        CheckBox todayCheckbox = (CheckBox) contentView.findViewWithTag("weme_promotion_ui_popup_today_checkbox");
        if (todayCheckbox != null && todayCheckbox.isChecked()) {
            for (PromotionData promotionData : promotionDataList) {
                String gameCode = WmCore.getInstance().getGameId();
                String playerKey = WmCore.getInstance().getPlayerKey();
                long promotionId = promotionData.getPromotionExpose().getPromotionId();
                long currentMills = System.currentTimeMillis();

                WmPromotionUI.saveCurrentMills(activity, gameCode, playerKey, promotionId, currentMills);

                WmLog.d(TAG, "This promotion can not be seen today: " + promotionId);
            }
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == viewFlipper) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The timer pauses while a finger is down so an automatic turn cannot change the
                // page mid-gesture.
                stopFlipping();
                downX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getX();
                float dx = upX - downX;

                if (Math.abs(dx) > DEFAULT_DRAG_THRESHOLD) {
                    int currentIndex = viewFlipper.getDisplayedChild();
                    int totalPage = viewFlipper.getChildCount();

                    // A negative dx means the finger moved left, which turns forward; at either
                    // end the swipe leaves the page unchanged without wrapping.
                    if (dx < 0) {
                        // to next slide !
                        // Left -> Right
                        if (currentIndex < totalPage - 1) {
                            showNextIn();
                            updatePageText();
                            updateMoreButton();
                        }
                    } else {
                        // to previous slide !
                        // Left <- Right
                        if (currentIndex > 0) {
                            showPrevIn();
                            updatePageText();
                            updateMoreButton();
                        }
                    }
                } else {
                    final PromotionData promotionData = getDisplayPromotionData();
                    WmLog.d(TAG, "onClick: " + promotionData.getPromotionExpose());

                    promotionData.handleOnClickEvent(activity);
                }

                // The timer restarts after every up, whether the gesture turned a page, tapped, or
                // hit an end.
                startFlipping();
            }
        }
        return true;
    }

    /**
     * Only pauses the auto-flip timer; the current page and the list are left as they are.
     */
    public void onPause() {
        WmLog.d(TAG, "onPause");

        stopFlipping();
    }

    /**
     * Refetches the promotions after a pause. If the displayed promotion is no longer in the popup
     * list, it is removed from both the flipper and the list, or the dialog closes when it was the
     * last one. A failed refetch leaves the pages as they are. Flipping restarts only inside the
     * callback.
     */
    public void onResume() {
        // The shown promotion and its id are captured before the asynchronous request, so the
        // callback compares against the page that was showing at resume time even if pages turn
        // meanwhile.
        final PromotionData lastSeenPromotionData = getDisplayPromotionData();
        final long lastPromotionId = lastSeenPromotionData.getPromotionExpose().getPromotionId();

        WmPromotion.getPromotion(new WmPromotionCallback() {
            @Override
            public void onResult(WmError result, WmPromotion promotion) {
                if (!result.isSuccess()) {
                    startFlipping();
                    return;
                }

                boolean isContains = false;
                List<WmPromotionExpose> newPopupPromotionList = promotion.getPopupExposeList();
                for (WmPromotionExpose newPopupPromotion : newPopupPromotionList) {
                    if (lastPromotionId == newPopupPromotion.getPromotionId()) {
                        isContains = true;
                        break;
                    }
                }

                if (!isContains) {
                    if (promotionDataList.size() > 1) {
                        // The tag lookup finds the PromotionImageView, and its parent is the
                        // RelativeLayout wrapper that was added as the flipper child.
                        View removeView = (View) viewFlipper.findViewWithTag(lastSeenPromotionData).getParent();

                        viewFlipper.removeView(removeView);
                        promotionDataList.remove(lastSeenPromotionData);

                        updatePageText();
                        updateMoreButton();
                    } else {
                        dismiss();
                    }
                }

                startFlipping();
            }
        });
    }

    /**
     * Forward turn with the left-slide animation pair; the animations must be set before showNext
     * so they apply to this change.
     */
    private void showNextIn() {
        WmLog.d(TAG, "Left -> Right");
        viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_in", "anim"));
        viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_out", "anim"));
        viewFlipper.showNext();
    }

    /**
     * Forward turn with the right-slide pair; flipTask uses it for the wrap from the last page to
     * the first so that step slides the other way.
     */
    private void showNextOut() {
        WmLog.d(TAG, "Left <- Right");
        viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_in", "anim"));
        viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_out", "anim"));
        viewFlipper.showNext();
    }

    /**
     * Backward turn with the right-slide pair, used by the left arrow and by rightward swipes.
     */
    private void showPrevIn() {
        WmLog.d(TAG, "Left <- Right");
        viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_in", "anim"));
        viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_right_out", "anim"));
        viewFlipper.showPrevious();
    }

    /**
     * Backward turn with the left-slide pair.
     */
    private void showPrevOut() {
        WmLog.d(TAG, "Left -> Right");
        viewFlipper.setInAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_in", "anim"));
        viewFlipper.setOutAnimation(activity, ResourceUtil.getResourceId(activity, "weme_promotion_ui_slide_left_out", "anim"));
        viewFlipper.showPrevious();
    }

    @SuppressLint("NewApi")
    private void startFlipping() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            WmLog.d(TAG, "startFlipping");
            if (viewFlipper.getChildCount() > 1) {
                flipHandler.removeCallbacks(flipTask);
                flipHandler.postDelayed(flipTask, DEFAULT_FLIP_INTERVAL);
            }
        }
    }

    @SuppressLint("NewApi")
    private void stopFlipping() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            WmLog.d(TAG, "stopFlipping");
            flipHandler.removeCallbacks(flipTask);
        }
    }

    /**
     * Maps the flipper's displayed index straight into promotionDataList, which gives the right
     * entry only while both hold the same items in the same order.
     */
    private PromotionData getDisplayPromotionData() {
        int currentIndex = viewFlipper.getDisplayedChild();

        WmLog.d(TAG, "getDisplayPromotionData: " + currentIndex);

        return promotionDataList.get(currentIndex);
    }

    /**
     * With one page the arrows and the page container are hidden, as when the popup opened with one
     * page, and no label is updated. Otherwise labels are
     * 1-based: with 3 pages at index 2 they read "3" and "/3", the left arrow shows and the right
     * arrow hides.
     */
    private void updatePageText() {
        int currentIndex = viewFlipper.getDisplayedChild();
        int totalPage = viewFlipper.getChildCount();

        WmLog.d(TAG, "updatePageText: " + currentIndex + " " + totalPage);

        if (totalPage == 1) {
            WmLog.d(TAG, "updatePageText: can not update page text due to popup style");
            leftImageView.setVisibility(View.GONE);
            rightImageView.setVisibility(View.GONE);
            contentView.findViewWithTag("weme_promotion_ui_popup_page_container").setVisibility(View.GONE);
            return;
        }

        currentPageTextView.setText(String.format("%d", currentIndex + 1));
        totalPageTextView.setText(String.format("/%d", totalPage));

        if (currentIndex == 0) {
            // |*****-----|
            leftImageView.setVisibility(View.GONE);
            rightImageView.setVisibility(View.VISIBLE);
        } else if (currentIndex == totalPage - 1) {
            // |-----*****|
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.GONE);
        } else {
            // |--**--|
            leftImageView.setVisibility(View.VISIBLE);
            rightImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the more button only for the browser run type with a non-empty link, binding the click
     * to the PromotionData shown at this moment, so it must run after every page change. Otherwise
     * the button hides and its listener is cleared.
     */
    private void updateMoreButton() {
        final PromotionData promotionData = getDisplayPromotionData();
        WmPromotionRunType runType = promotionData.getPromotionExpose().getRunType();
        String linkUrl = promotionData.getPromotionExpose().getLinkUrl();

        if (runType == WmPromotionRunType.WM_PROMOTION_RUN_BROWSER && !TextUtils.isEmpty(linkUrl)) {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promotionData.handleOnClickEvent(activity);
                }
            });
        } else {
            moreButton.setVisibility(View.GONE);
            moreButton.setOnClickListener(null);
        }
    }

    /**
     * Densities above DENSITY_HIGH, 240 dpi, take the larger caps. For example, a 320 dpi screen
     * in landscape gets 278 dp, while a 240 dpi screen in portrait gets 409 dp, since 240 is not
     * above the threshold.
     */
    private int getMaxHeight(Activity activity, WmPromotionDisplayOrientation displayOrientation) {
        int maxHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        if (metrics.densityDpi > DisplayMetrics.DENSITY_HIGH) {
            if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
                maxHeight = (int) DisplayUtil.convertDpToPixel(IMAGEVIEW_MAX_HEIGHT_PORTRAIT_SW360DP, activity);
            } else {
                maxHeight = (int) DisplayUtil.convertDpToPixel(IMAGEVIEW_MAX_HEIGHT_LANDSCAPE_SW360DP, activity);
            }
        } else {
            if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
                maxHeight = (int) DisplayUtil.convertDpToPixel(IMAGEVIEW_MAX_HEIGHT_PORTRAIT_SW320DP, activity);
            } else {
                maxHeight = (int) DisplayUtil.convertDpToPixel(IMAGEVIEW_MAX_HEIGHT_LANDSCAPE_SW320DP, activity);
            }
        }
        return maxHeight;
    }
}
