/*
 * Every show asks WmPromotion.getPromotion and does its work in that callback: it picks the
 * exposes, checks them with isShowable, removes the previous view of the same kind, builds image
 * views from PromotionData through imageView, and answers the callback. The banner strip is found
 * again by its tag in the activity's content view. The popup and ending dialogs are kept in static
 * fields so that the hide methods and the next show can dismiss them. The "not today" ticks live
 * in private SharedPreferences, keyed by game, player and promotion id, and showPopupPromotion
 * reads them.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotion.WmPromotionCallback;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the promotion's exposes: banners along the bottom of the activity, popups in a PopupDialog,
 * the station as a list, and the ending popup with the game's exit buttons. Each show answers
 * onShow(null) when shown, else the error.
 */
public class WmPromotionUI {
	/**
	 * DOMAIN labels the NO_PROMOTION errors this class creates when there is nothing to show.
	 */
	private static final String TAG = "WmPromotionUI", DOMAIN = "PromotionUI";

	/**
	 * BANNER_TAG is how hideBannerPromotion finds the strip again. PREFS names the preferences
	 * file that holds the "not today" ticks.
	 */
	private static final String BANNER_TAG = "weme_promotion_ui_banner", PREFS = "weme_promotion_ui";

	/**
	 * Only one popup dialog is tracked. A new show dismisses the old one through
	 * hidePopupPromotion before replacing it.
	 */
	private static PopupDialog popupDialog = null;

	private static Dialog endingPopupDialog = null;

	/**
	 * MULTIPLE puts every popup that is not hidden today in the dialog. SINGLE puts in only the
	 * first one.
	 */
	public enum WmPromotionPopupExposeStyle {
		WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP,
		WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP
	}

	public interface WmPromotionUICallback {
		void onShow(WmError result);
	}

	/**
	 * onShow is answered once per show. The click methods follow only if the player taps.
	 */
	public interface WmEndingPopupPromotionUICallback {
		void onShow(WmError result);

		void onClickBanner();

		void onClickClose();

		void onClickExit();

		void onClickOtherGames();
	}

	private WmPromotionUI() {
	}

	public static void showBannerPromotion(final Activity activity, final WmPromotionDisplayOrientation orientation,
			final WmPromotionUICallback callback) {
		WmPromotion.getPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError result, WmPromotion promotion) {
				// A missing promotion becomes a null list, and isShowable looks at the result
				// before it touches the list.
				List<WmPromotionExpose> banners = promotion == null ? null : promotion.getBannerExposeList();
				if (!isShowable(result, banners, callback)) {
					return;
				}
				WmLog.d(TAG, "showBannerPromotion: " + orientation);
				// Removing any earlier strip first means that repeated calls replace the banners
				// instead of stacking strips.
				hideBannerPromotion(activity);
				LinearLayout strip = new LinearLayout(activity);
				strip.setTag(BANNER_TAG);
				// Each banner gets width 0 and weight 1, so the strip is split evenly: with three
				// banners, each takes a third of the width.
				for (WmPromotionExpose banner : banners) {
					strip.addView(imageView(activity, new PromotionData(activity, banner), null),
							new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				}
				// The content view is a FrameLayout, so the strip sits on top of the game's views,
				// pinned to the bottom edge.
				contentOf(activity).addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
				// Exposes are logged only after the strip is attached, so banners that were never
				// shown are not counted.
				WmPromotion.logExposes(banners, null);
				callback.onShow(null);
			}
		});
	}

	public static void hideBannerPromotion(Activity activity) {
		View strip = contentOf(activity).findViewWithTag(BANNER_TAG);
		if (strip != null) {
			contentOf(activity).removeView(strip);
		}
	}

	/** The popups less those the player ticked "not today" today, in one dialog (the first alone with SINGLE). */
	public static void showPopupPromotion(final Activity activity, final WmPromotionDisplayOrientation orientation,
			final WmPromotionPopupExposeStyle style, final WmPromotionUICallback callback) {
		WmPromotion.getPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError result, WmPromotion promotion) {
				List<PromotionData> shown = new ArrayList<PromotionData>();
				List<WmPromotionExpose> exposes = new ArrayList<WmPromotionExpose>();
				// A popup is kept when it is not hidden today and either the style is MULTIPLE or
				// nothing has been kept yet. For example, with SINGLE and popups A (ticked today),
				// B and C, only B is shown.
				for (WmPromotionExpose popup : promotion == null ? new ArrayList<WmPromotionExpose>() : promotion.getPopupExposeList()) {
					if (!isHiddenToday(activity, popup.getPromotionId())
							&& (style == WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP || shown.isEmpty())) {
						shown.add(new PromotionData(activity, popup));
						exposes.add(popup);
					}
				}
				// The check comes after the filtering, so when every popup is hidden today the
				// caller gets NO_PROMOTION rather than an empty dialog.
				if (!isShowable(result, shown, callback)) {
					return;
				}
				hidePopupPromotion(activity);
				final PopupDialog dialog = new PopupDialog(activity, orientation, shown);
				// Application lifecycle callbacks fire for every activity, so PopupLifecycle
				// compares each event with this activity before it pauses or resumes the dialog.
				final Application.ActivityLifecycleCallbacks lifecycle = new PopupLifecycle(activity, dialog);
				activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Unregistering on dismiss ends the lifecycle link together with the
						// dialog. Without it, each show would leave another callback registered on
						// the application.
						activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
					}
				});
				// The field is set before show so that hidePopupPromotion can reach this dialog as
				// soon as it is up.
				popupDialog = dialog;
				dialog.show();
				// Only the exposes that made it through the filter are logged.
				WmPromotion.logExposes(exposes, null);
				callback.onShow(null);
			}
		});
	}

	public static void hidePopupPromotion(Activity activity) {
		if (popupDialog != null && popupDialog.isShowing()) {
			popupDialog.dismiss();
		}
		popupDialog = null;
	}

	/** The station's promotions (other games) as a list; a tap runs one. */
	public static void showStationPromotion(final Activity activity, final WmPromotionUICallback callback) {
		WmPromotion.getPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError result, WmPromotion promotion) {
				List<WmPromotionExpose> stations = promotion == null ? null : promotion.getStationExposeList();
				if (!isShowable(result, stations, callback)) {
					return;
				}
				// The station dialog is kept in no field, so no hide method can close it. It
				// closes on a tap or by the dialog's own means.
				final Dialog dialog = new Dialog(activity);
				LinearLayout list = new LinearLayout(activity);
				list.setTag("weme_promotion_ui_station_list");
				list.setOrientation(LinearLayout.VERTICAL);
				for (WmPromotionExpose station : stations) {
					// A tap runs the station's promotion first and then dismisses the list.
					list.addView(imageView(activity, new PromotionData(activity, station), new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
						}
					}));
				}
				ScrollView scroll = new ScrollView(activity);
				scroll.addView(list);
				dialog.setContentView(scroll);
				dialog.show();
				callback.onShow(null);
			}
		});
	}

	/** The exit popup: the ending promotion and buttons for exit, close and other games. */
	public static void showEndingPopupPromotion(final Activity activity, final WmPromotionDisplayOrientation orientation,
			final WmEndingPopupPromotionUICallback callback) {
		WmPromotion.getPromotion(new WmPromotionCallback() {
			@Override
			public void onResult(WmError result, WmPromotion promotion) {
				// The error is passed straight on here, because isShowable takes the other
				// callback type.
				if (!result.isSuccess()) {
					callback.onShow(result);
					return;
				}
				// The ending expose stays the same across calls until WmPromotionEndingPopup
				// expires it, even when the promotion's banners change.
				final WmPromotionExpose expose = WmPromotionEndingPopup.getEndingPopupPromotion(promotion);
				if (expose == null) {
					callback.onShow(WmError.getResult(DOMAIN, WmError.NO_PROMOTION));
					return;
				}
				WmLog.d(TAG, "showEndingPopupPromotion: " + orientation);
				hideEndingPopupPromotion(activity);
				final Dialog dialog = new Dialog(activity);
				// A banner tap runs the promotion and then reports onClickBanner, but leaves the
				// dialog open.
				View banner = imageView(activity, new PromotionData(activity, expose), new Runnable() {
					@Override
					public void run() {
						callback.onClickBanner();
					}
				});
				banner.setTag("weme_promotion_ui_ending_banner");
				LinearLayout buttons = new LinearLayout(activity);
				// Exit and close both dismiss the dialog before calling back. The other-games
				// button, passed false, keeps it open.
				buttons.addView(button(activity, dialog, "weme_promotion_ui_ending_exit_button", "게임 종료", true, new Runnable() {
					@Override
					public void run() {
						callback.onClickExit();
					}
				}));
				buttons.addView(button(activity, dialog, "weme_promotion_ui_ending_close_button", "닫기", true, new Runnable() {
					@Override
					public void run() {
						callback.onClickClose();
					}
				}));
				buttons.addView(button(activity, dialog, "weme_promotion_ui_ending_other_games_button", "다른 게임", false, new Runnable() {
					@Override
					public void run() {
						callback.onClickOtherGames();
					}
				}));
				LinearLayout content = new LinearLayout(activity);
				content.setOrientation(LinearLayout.VERTICAL);
				content.addView(banner);
				content.addView(buttons);
				dialog.setContentView(content);
				// The field is set before show so that hideEndingPopupPromotion can dismiss this
				// dialog.
				endingPopupDialog = dialog;
				dialog.show();
				callback.onShow(null);
			}
		});
	}

	public static void hideEndingPopupPromotion(Activity activity) {
		if (endingPopupDialog != null && endingPopupDialog.isShowing()) {
			endingPopupDialog.dismiss();
		}
		endingPopupDialog = null;
	}

	/** Keeps when the player ticked "not today" for the promotion. */
	public static void saveCurrentMills(Activity activity, String gameCode, String playerKey, long promotionId, long mills) {
		// The key is gameCode_playerKey_promotionId, for example "g1_p9_42". isHiddenToday builds
		// its key from WmCore's game id and player key, so a tick matches only when gameCode
		// equals that game id.
		prefs(activity).edit().putLong(gameCode + "_" + playerKey + "_" + promotionId, mills).apply();
	}

	private static boolean isHiddenToday(Activity activity, long promotionId) {
		WmCore core = WmCore.getInstance();
		// The default of -1 stands for a promotion that was never ticked, and the next line treats
		// it as not hidden.
		long mills = prefs(activity).getLong(core.getGameId() + "_" + core.getPlayerKey() + "_" + promotionId, -1);
		if (mills < 0) {
			return false;
		}
		Calendar ticked = Calendar.getInstance();
		ticked.setTimeInMillis(mills);
		Calendar now = Calendar.getInstance();
		// Both the year and the day of the year must match in the device's time zone. A tick at
		// 23:50 yesterday no longer hides the popup at 00:10 today, and a tick on the same date
		// last year does not count.
		return ticked.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& ticked.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
	}

	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}

	/**
	 * When it returns false, it has already answered the callback: with the failed result, or with
	 * NO_PROMOTION for an empty list. When it returns true, the caller answers.
	 */
	private static boolean isShowable(WmError result, List<?> items, WmPromotionUICallback callback) {
		if (!result.isSuccess()) {
			callback.onShow(result);
			return false;
		}
		if (items.isEmpty()) {
			callback.onShow(WmError.getResult(DOMAIN, WmError.NO_PROMOTION));
			return false;
		}
		return true;
	}

	private static ViewGroup contentOf(Activity activity) {
		// android.R.id.content is the frame holding the activity's layout, so views added to it
		// overlay the game's screen.
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	/** The promotion's image; a tap runs it, then afterTap when one is given. */
	private static View imageView(final Activity activity, final PromotionData promotionData, final Runnable afterTap) {
		PromotionImageView imageView = new PromotionImageView(activity);
		// Adjusting the view bounds keeps the image's aspect ratio within the space the layout
		// gives.
		imageView.setAdjustViewBounds(true);
		imageView.setImageBitmap(promotionData.getImageBitmap());
		// The tag links the view to its PromotionData, as PromotionImageView's comment says.
		imageView.setTag(promotionData);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promotionData.handleOnClickEvent(activity);
				if (afterTap != null) {
					afterTap.run();
				}
			}
		});
		return imageView;
	}

	private static Button button(Activity activity, final Dialog dialog, String tag, String text, final boolean dismisses,
			final Runnable onClick) {
		Button button = new Button(activity);
		button.setTag(tag);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before onClick runs, so a callback that opens another
				// screen finds the dialog already closing.
				if (dismisses) {
					dialog.dismiss();
				}
				onClick.run();
			}
		});
		return button;
	}

	/** Pauses and resumes the popup with its activity. */
	private static class PopupLifecycle implements Application.ActivityLifecycleCallbacks {
		/**
		 * The activity is held to tell this popup's events apart from those of the application's
		 * other activities.
		 */
		private final Activity activity;

		private final PopupDialog dialog;

		PopupLifecycle(Activity activity, PopupDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void onActivityPaused(Activity paused) {
			if (paused == activity) {
				dialog.onPause();
			}
		}

		@Override
		public void onActivityResumed(Activity resumed) {
			if (resumed == activity) {
				dialog.onResume();
			}
		}

		/**
		 * The remaining lifecycle events have no bearing on the popup.
		 */
		@Override
		public void onActivityCreated(Activity a, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
		}
	}
}
