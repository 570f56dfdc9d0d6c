package com.valdaria.wememanager;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.broker.InterfaceBrokerUtil;
import com.valdaria.weme.broker.WmInterfaceBroker;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;
import com.valdaria.weme.promotion.ui.WmPromotionUI;
import com.valdaria.weme.promotion.ui.WmPromotionUI.WmPromotionPopupExposeStyle;
import com.valdaria.weme.promotion.ui.WmPromotionUI.WmPromotionUICallback;
import com.valdaria.weme.util.JSONUtil;

import java.util.Map;

/**
 * Extends UnityPlayer to reach the inherited static UnitySendMessage; every other member is
 * static, and the constructor only forwards the context.
 */
public class WemeManager extends UnityPlayer {
	static String TAG = "WemeManager";
	private static String PROMOTIONSCHEME = "wemePromotionUI://";
	/**
	 * Holds the listener from the last setEnableNotification, until removeNotification.
	 */
	private static WmCore.WmGateInfoUpdateListener gateInfoListener = null;

	/**
	 * 생성자
	 * @param contextwrapper
	 */
	public WemeManager(ContextWrapper contextwrapper) {
		super(contextwrapper);
	}
	
	/**
	 * 위메이드 프로모션 유아이의 모든 핸들러 초기화
	 */
	public static void initialize(){
		// Registers seven URIs in all: show and hide for banner, popup and ending popup, and show
		// only for station. None of them is registered until this runs.
		registbannerPromotion();
		registpopupPromotion();
		registstationPromotion();
		registhideBannerPromotion();
		registhidePopupPromotion();
		registendingPopupPromotion();
	}
	
	/**
	 * The show URI reuses EndingPopupShowHandler, which validates orientation; the hide URI takes
	 * no parameters.
	 */
	private static void registendingPopupPromotion(){
		// 엔딩 팝업 프로모션 핸들러 등록

		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "showEndingPopupPromotion"
		, new EndingPopupShowHandler());

		// 엔딩 팝업 프로모션 숨김 핸들러 등록
		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "hideEndingPopupPromotion"
				, new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler() {
					@Override
					public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
									   final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The success response follows the hide call directly, since no
								// result from hideEndingPopupPromotion is read; the banner and
								// popup hide handlers work the same way.
								WmPromotionUI.hideEndingPopupPromotion(activity);
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
							}
						});
					}
				}
		);
	}
	
	private static void registstationPromotion(){
		// 스테이션 프로모션 핸들러 등록
		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "showStationPromotion"
				, new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler() {
					@Override
					public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
									   final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Station takes no parameters, so params is ignored, and the
								// response waits until onShow reports: success on null, error
								// otherwise.
								WmPromotionUI.showStationPromotion(activity,
										new WmPromotionUI.WmPromotionUICallback() {
											@Override
											public void onShow(WmError result) {
												if (result == null) {
													callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
												} else {
													callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
												}
											}
										});
							}
						});

					}
				}
		);
	}
	
	private static void registhideBannerPromotion(){
		// 배너 프로모션 숨김 핸들러 등록

		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "hideBannerPromotion"
		, new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler() {
					@Override
					public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
									   final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Hiding a banner reads no parameters and always answers success
								// once the hide call returns.
								WmPromotionUI.hideBannerPromotion(activity);
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
							}
						});
					}
				}
		);
	}
	private static void registhidePopupPromotion(){
		// 팝업 프로모션 숨김 핸들러 등록

		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "hidePopupPromotion"
		, new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler() {
					@Override
					public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
									   final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WmPromotionUI.hidePopupPromotion(activity);
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
							}
						});
					}
				}
		);
	}
	
	private static void registbannerPromotion(){
		// 배너 프로모션 핸들러 등록

		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "showBannerPromotion"
		, new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler() {
					@Override
					public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
									   final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Unlike the ending popup task, validation here only sets result
								// and falls through to one check below, so each failure path sends
								// exactly one error response.
								WmError result = null;
								if (params.size() == 0 || !params.containsKey("orientation")) {
									result = WmError.getResult(
											"WmInterfaceBroker",
											268435458,
											"invalid parameter");
									callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
								} else {
									// Portrait is a default that a valid value overwrites;
									// "LANDSCAPE" picks landscape by case-insensitive match, while
									// "" or "diagonal" leaves result set and the default unused.
									WmPromotionDisplayOrientation orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
									String orientationParam = (String) params.get("orientation");
									if (TextUtils.isEmpty(orientationParam)) {
										result = WmError.getResult(
												"WmInterfaceBroker",
												268435458,
												"orientation invalid");
									} else {
										if ("portrait".equalsIgnoreCase(orientationParam)) {
											orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
										} else if ("landscape".equalsIgnoreCase(orientationParam)) {
											orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE;
										} else {
											result = WmError.getResult(
													"WmInterfaceBroker",
													268435458,
													"orientation invalid");
										}
									}
									// The banner is shown only when every check passed; the single
									// response then comes from onShow.
									if (result == null) {
										WmPromotionUI.showBannerPromotion(activity, orientation,
												new WmPromotionUICallback() {
													@Override
													public void onShow(WmError result) {
														if (result == null) {
															callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
														} else {
															callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
														}
													}
												});
									} else {
										callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
									}
								}
							}});
					}
				}
		);
	}

	private static void registpopupPromotion(){
		// 팝업 프로모션 핸들러 등록
		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "showPopupPromotion"
		,  new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler() {
					@Override
					public void handle(final Activity activity, final String uri, final String requestId, final Map<String, Object> params,
									   final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WmError result = null;
								// Both the "orientation" and the "style" key are required; missing
								// either gives "invalid parameter".
								if (params.size() == 0 || !params.containsKey("orientation")
										|| !params.containsKey("style")) {
									result = WmError.getResult(
											"WmInterfaceBroker",
											268435458,
											"invalid parameter");
									callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
								} else {
									WmPromotionDisplayOrientation orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
									// Multiple-popup style is the default, replaced when
									// styleParam matches "multiple" or "single" in any case.
									WmPromotionPopupExposeStyle style = WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP;

									// A non-String value under either key makes its cast throw
									// ClassCastException.
									String orientationParam = (String) params.get("orientation");
									String styleParam = (String) params.get("style");
									if (TextUtils.isEmpty(orientationParam)) {
										result = WmError.getResult(
												"WmInterfaceBroker",
												268435458,
												"orientation invalid");
									} else {
										if ("portrait".equalsIgnoreCase(orientationParam)) {
											orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
										} else if ("landscape".equalsIgnoreCase(orientationParam)) {
											orientation = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE;
										} else {
											result = WmError.getResult(
													"WmInterfaceBroker",
													268435458,
													"orientation invalid");
										}
									}

									// The style check runs after the orientation check and can
									// overwrite result, so orientation "up" with style "single"
									// answers "orientation invalid", but orientation "up" with
									// style "x" answers "style invalid".
									if (TextUtils.isEmpty(styleParam)) {
										result = WmError.getResult(
												"WmInterfaceBroker",
												268435458,
												"style invalid");
									} else {
										if ("multiple".equalsIgnoreCase(
												styleParam)) {
											style = WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP;
										} else if ("single"
												.equalsIgnoreCase(styleParam)) {
											style = WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP;
										} else {
											result = WmError.getResult(
													"WmInterfaceBroker",
													268435458,
													"style invalid");
										}
									}

									if (result == null) {
										Log.d(TAG, "style : " + style.toString());
										WmPromotionUI.showPopupPromotion(activity, orientation, style,
												new WmPromotionUICallback() {
													@Override
													public void onShow(WmError result) {
														// Same reply rule as the banner: a null result is
														// success, anything else is sent as the error.
														if (result == null) {
															callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
														} else {
															callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
														}
													}
												});
									} else {
										callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
									}
								}
							}});
					}
		});

	}

	/**
	 * All four arguments are required; when any is null or empty the method logs and returns
	 * without calling the broker, and Unity never hears back for that request. Otherwise each
	 * broker response string is sent to the Unity object returnObject by calling its returnMethod
	 * with the string as the message.
	 */
	public static void requestAsyncBroker(final Activity activity, String requestString, final String returnObject, final String returnMethod) {
		if (activity == null) {
			Log.e(TAG, "requestAsyncBroker : activity is null");
			return;
		}

		if (TextUtils.isEmpty(requestString)) {
			Log.e(TAG, "requestAsyncBroker : requestString is null");
			return;
		}

		if (TextUtils.isEmpty(returnObject)) {
			Log.e(TAG, "requestAsyncBroker : returnObject is null");
			return;
		}

		if (TextUtils.isEmpty(returnMethod)) {
			Log.e(TAG, "requestAsyncBroker : returnMethod is null");
			return;
		}

		Log.e(TAG, "requestAsyncBroker : request " + requestString);

		WmInterfaceBroker.requestAsync(activity,
				           requestString,
						   new WmInterfaceBroker.WmInterfaceBrokerCallback() {

					@Override
					public void onResponse(String resultString) {
						// Runs for each response the broker delivers and passes the string through
						// unchanged.
						UnitySendMessage(returnObject, returnMethod, resultString);
					}
				});
	}

	/**
	 * Returns null without calling the broker when activity is null or requestString is null or
	 * empty; otherwise returns whatever requestSync yields for the request.
	 */
	public static String requestSyncBroker(final Activity activity, String requestString) {

		if (activity == null) {
			Log.e(TAG, "requestAsyncBroker : activity is null");
			return null;
		}

		if (TextUtils.isEmpty(requestString)) {
			Log.e(TAG, "requestAsyncBroker : requestString is null");
			return null;
		}

		return WmInterfaceBroker.requestSync(activity, requestString);
	}

	/**
	 * Each call replaces the listener of the call before. Every gate info update is sent to Unity
	 * as the JSON form of the gate info map.
	 */
	public static void setEnableNotification(final String returnObject, final String returnMethod) {
		// These checks run before removeNotification, so an invalid call leaves any earlier
		// listener in place and still reporting.
		if (TextUtils.isEmpty(returnObject)) {
			Log.e(TAG, "requestAsyncBroker : returnObject is null");
			return;
		}

		if (TextUtils.isEmpty(returnMethod)) {
			Log.e(TAG, "requestAsyncBroker : returnMethod is null");
			return;
		}

		// Removing first keeps at most one listener added through this class; without it the field
		// would be overwritten and the earlier listener could no longer be removed here.
		removeNotification();
		gateInfoListener = new WmCore.WmGateInfoUpdateListener() {
			@Override
			public void onGateInfoUpdated(WmGateInfo gateInfo) {
				Map<String, Object> resultMap = gateInfo.getMap();
				// Updates whose map is null are dropped, so Unity gets no message for them.
				if (resultMap != null) {
					String resultJsonString = JSONUtil.mapToJsonString(resultMap);
					UnitySendMessage(returnObject, returnMethod, resultJsonString);
				}
			}
		};
		// The object added to the WmCore singleton is the same one held in gateInfoListener, so
		// removeNotification can pass it back later.
		WmCore.getInstance().addGateInfoUpdateListener(gateInfoListener);

	}

	public static void removeNotification()
	{
		// Removes the listener held in the field, the only one setEnableNotification keeps added.
		if (gateInfoListener != null) {
			WmCore.getInstance().removeGateInfoUpdateListener(gateInfoListener);
			// Clearing the field makes a second call do nothing.
			gateInfoListener = null;
		}
	}

}
