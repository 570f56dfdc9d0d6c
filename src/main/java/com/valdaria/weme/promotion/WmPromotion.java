/*
 * Parses a promotion response from the server into typed lists, and keeps one parsed instance as a
 * static cache that every caller shares. getPromotion and refreshPromotion first check that WmCore
 * exists, that the player is authorized and that the gate client is not in test status. They then
 * answer from the cache or call loadPromotion, which fetches PromotionService.info in a
 * ThreadPoolManager Runnable, builds a new instance, stores it and clears the refresh flag.
 * Building an instance has side effects: it posts login actions back to the server and drops
 * expose entries depending on whether their URL scheme's app is installed. Each callback result is
 * delivered through UiThreadManager.runOnUiThread.
 */
package com.valdaria.weme.promotion;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 프로모션 정보입니다.
 */
public class WmPromotion extends PromotionObject {

	/**
	 * DOMAIN is passed to WmError for every result this class reports to a callback.
	 */
	private static final String TAG = "WmPromotion";
	private static final String DOMAIN = "Promotion";

	/**
	 * The field is volatile because loadPromotion's worker writes it and callbacks read it on the
	 * UI thread. A null value makes the next getPromotion load.
	 */
	private static volatile WmPromotion cachedPromotion = null;

	/**
	 * This flag is set without the class lock. While it is true, getPromotion reloads even though
	 * a cache exists.
	 */
	private static volatile boolean isNeedRefresh = false;

	/**
	 * Holds every action except login and first-login, in response order.
	 */
	private final List<WmPromotionAction> actionList = new ArrayList<WmPromotionAction>();

	/**
	 * Expose entries are sorted into the three lists by their expose type. Station entries are
	 * kept only while their app is not installed.
	 */
	private final List<WmPromotionExpose> bannerExposeList = new ArrayList<WmPromotionExpose>();

	private final List<WmPromotionExpose> popupExposeList = new ArrayList<WmPromotionExpose>();

	private final List<WmPromotionExpose> stationExposeList = new ArrayList<WmPromotionExpose>();

	private final List<WmPromotionCompleted> completedList = new ArrayList<WmPromotionCompleted>();

	/**
	 * The three lists are read by raw casts. A missing key yields null and makes its for loop
	 * throw, and a wrong type throws ClassCastException. Inside loadPromotion, either exception
	 * becomes a failure result.
	 */
	@SuppressWarnings("unchecked")
	private WmPromotion(final Map responseData) {
		super(responseData);
		
		WmLog.d(TAG, "WmPromotion: " + responseData);

		final List<Map> executeList = (List<Map>) responseData.get("actionList");
		final List<Map> conversionList = (List<Map>) responseData.get("completeList");
		final List<Map> exposureList = (List<Map>) responseData.get("exposeList");
		
		// These flags ensure only the first entry with each login code is posted. Later duplicates
		// are neither posted nor added to actionList.
		boolean isSendedFirstLogin = false;
		boolean isSendedLogin = false;

		// Login and first-login actions are not kept in actionList. The first of each is posted
		// back to the server at once on a worker thread, and first-login only when
		// AuthService.isFirstLogin holds.
		for (final Map executeResponseData : executeList) {
			final WmPromotionAction promotionAction = new WmPromotionAction(executeResponseData);
			
			final String actionCode = promotionAction.getActionCode();
			
			// Because the match ignores case, "FirstLogin" matches as well. A null action code
			// matches neither branch and ends up in actionList.
			if (PromotionService.EXECUTE_FIRST_LOGIN.equalsIgnoreCase(actionCode)) {
				// When AuthService.isFirstLogin is false, the first-login action is dropped rather
				// than added to actionList.
				if (AuthService.isFirstLogin() && isSendedFirstLogin == false) {
					// The Runnable captures actionCode, and the server's response is only logged.
					ThreadPoolManager.run(new Runnable() {
						@Override
						public void run() {
							final ResponseData responseData = PromotionService.action(actionCode);
							WmLog.d(TAG, "Send First Login Action: " + responseData);
						}
					});
					isSendedFirstLogin = true;
				}
			} else if (PromotionService.EXECUTE_LOGIN.equalsIgnoreCase(actionCode)) {
				if (isSendedLogin == false) {
					ThreadPoolManager.run(new Runnable() {
						@Override
						public void run() {
							final ResponseData responseData = PromotionService.action(actionCode);
							WmLog.d(TAG, "Send Login Action: " + responseData);
						}
					});
					isSendedLogin = true;
				}
			} else {
				actionList.add(promotionAction);
			}
		}

		for (final Map conversionResponseData : conversionList) {
			completedList.add(new WmPromotionCompleted(conversionResponseData));
		}

		for (final Map exposeResponseData : exposureList) {
			final WmPromotionExpose promotionExpose = new WmPromotionExpose(exposeResponseData);
			
			// A first-login entry whose URL scheme's app is installed is skipped before the type
			// check, whatever its type.
			if (PromotionService.EXECUTE_FIRST_LOGIN.equalsIgnoreCase(promotionExpose.getActionCode()) && AppUtil.isInstalled(PromotionService.getContext(), promotionExpose.getUrlScheme()) == true) {
				WmLog.d(TAG, "Skip First Login Promotion: " + promotionExpose);
				continue;
			}
			
			final WmPromotionExpose.WmPromotionExposeType type = promotionExpose.getExposeType();
			if (type == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) {
				bannerExposeList.add(promotionExpose);
			} else if (type == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_POPUP) {
				popupExposeList.add(promotionExpose);
			} else if (type == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_ENDING_POPUP) {
				// Ending-popup entries are logged and dropped.
				WmLog.e(TAG, "This promotion is skipped because of being deprecated : " + promotionExpose);
			} else if (type == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_STATION) {
				if (AppUtil.isInstalled(PromotionService.getContext(), promotionExpose.getUrlScheme()) == true) {
					WmLog.d(TAG, "This promotion is skipped because of already installed app: " + promotionExpose);
				} else {
					stationExposeList.add(promotionExpose);
				}
			} else {
				// Any other type, including null, aborts construction. loadPromotion turns this
				// into its parse-failure result.
				throw new RuntimeException("Invaild Expose Type: " + type);
			}
		}
	}

	/**
	 * 프로모션 정보를 요청합니다.<br>
	 * 로그인이 되어 있지 않은 상태이면 프로모션 정보를 요청할 수 없습니다.
	 * 
	 * @param callback 결과를 수신할 콜백입니다.
	 * @see WmPromotionCallback
	 */
	public static void getPromotion(final WmPromotionCallback callback) {
		WmLog.d(TAG, "getPromotion");

		// The guards run in order: no WmCore, then not authorized, then test status. The first
		// match decides the result, and no request is sent for any of them.
		if (WmCore.getInstance() == null) {
			WmLog.d(TAG, "getPromotion: Not Initialized");
			
			// Callback
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(WmError.getResult(DOMAIN, 268435470), null);
					}
				});
			}
		} else if (WmCore.getInstance().isAuthorized() == false) {
			WmLog.d(TAG, "getPromotion: Not Login");
			
			// Callback
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(WmError.getResult(DOMAIN, 268435457), null);
					}
				});
			}
		} else if (WmCore.getInstance().getGateInfo().getClient().getStatus() == WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_TEST) {
			WmLog.d(TAG, "getPromotion: client Status Test ");
			// Callback
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// This replaces cachedPromotion with an empty instance on the UI thread.
						// The callback then reads the field. Without a callback, the cache is left
						// unchanged.
						createEmptyPromotion();
						callback.onResult(WmError.getSuccessResult(DOMAIN), cachedPromotion);
					}
				});
			}
		} else {
			// The class lock makes the flag and cache checks atomic with expirePromotionData,
			// which clears the cache under the same lock.
			synchronized (WmPromotion.class) {
				// A pending refresh takes precedence over an existing cache.
				if (isNeedRefresh == true) {
					WmLog.d(TAG, "getPromotion: Refresh Data");
					
					loadPromotion(callback);
				} else {
					if (cachedPromotion == null) {
						WmLog.d(TAG, "getPromotion: Get Data");
						
						loadPromotion(callback);
					} else {
						WmLog.d(TAG, "getPromotion: Return Cached Data");
						// Copying the field to a local means the callback receives this instance
						// even if a load or expiry changes the field before the Runnable runs.
						final WmPromotion promotion = cachedPromotion;
						
						// Callback
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onResult(WmError.getSuccessResult(DOMAIN), promotion);
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * 프로모션 정보를 서버로 부터 새로 받아옵니다.
	 * 
	 * @param callback 결과를 수신할 콜백입니다.
	 * @see WmPromotionCallback
	 */
	public static void refreshPromotion(final WmPromotionCallback callback) {
		WmLog.d(TAG, "refreshPromotion");

		if (WmCore.getInstance() == null) {
			WmLog.d(TAG, "refreshPromotion: Not Initialized");
			
			// Callback
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(WmError.getResult(DOMAIN, 268435470), null);
					}
				});
			}
		} else if (WmCore.getInstance().isAuthorized() == false) {
			WmLog.d(TAG, "refreshPromotion: Not Login");
			
			// Callback
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(WmError.getResult(DOMAIN, 268435457), null);
					}
				});
			}
		} else if (WmCore.getInstance().getGateInfo().getClient().getStatus() == WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_TEST) {
			WmLog.d(TAG, "refreshPromotion: client Status Test ");
			
			// Callback
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						createEmptyPromotion();
						callback.onResult(WmError.getSuccessResult(DOMAIN), cachedPromotion);
					}
				});
			}
		} else {
			synchronized (WmPromotion.class) {
				loadPromotion(callback);
			}
		}
	}

	/**
	 * 액션 리스트를 얻습니다.
	 * @return the list of actions
	 */
	public List<WmPromotionAction> getActionList() {
		// This and the other getters return new lists, so callers cannot change the cached
		// instance's lists. The elements themselves are shared.
		return new ArrayList<WmPromotionAction>(actionList);
	}

	/**
	 * 배너 리스트를 얻습니다.
	 * @return the list of banners
	 */
	public List<WmPromotionExpose> getBannerExposeList() {
		return new ArrayList<WmPromotionExpose>(bannerExposeList);
	}

	/**
	 * 팝업 리스트를 얻습니다.
	 * @return the list of popups
	 */
	public List<WmPromotionExpose> getPopupExposeList() {
		return new ArrayList<WmPromotionExpose>(popupExposeList);
	}
	
	/**
	 * 스테이션 리스트를 얻습니다.
	 * @return the list of stations
	 */
	public List<WmPromotionExpose> getStationExposeList() {
		return new ArrayList<WmPromotionExpose>(stationExposeList);
	}

	/**
	 * 성공 리스트를 얻습니다.
	 * @return the list of success
	 */
	public List<WmPromotionCompleted> getCompletedList() {
		return new ArrayList<WmPromotionCompleted>(completedList);
	}

	/**
	 * 노출된 프로모션 목록을 서버에 기록합니다.
	 */
	public static void logExposes(final List<WmPromotionExpose> promotions, final WmPromotionLogCallback callback) {
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Long> promotionIdsList = new ArrayList<Long>();
				for(final WmPromotionExpose expose : promotions){
					promotionIdsList.add(expose.getPromotionId());
				}
				
				final ResponseData responseData = PromotionService.expose(promotionIdsList);
				
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The callback receives the server's result whether it is a success or
							// a failure.
							callback.onLog(responseData.getResult());
						}
					});
				}
			}
		});
	}

	@Override
	public String toString() {
		// Only the five lists are printed, not the fields held by PromotionObject.
		return "WmPromotion [actionList=" + actionList + ", bannerExposeList=" + bannerExposeList
				+ ", popupExposeList=" + popupExposeList + ", stationExposeList=" + stationExposeList + ", completedList=" + completedList + "]";
	}

	/* package */static void expirePromotionData() {
		// Clearing the cache under the class lock orders this with getPromotion's check.
		// loadPromotion writes the field without the lock, so a load that finishes afterwards
		// fills the cache again.
		synchronized (WmPromotion.class) {
			cachedPromotion = null;
		}
	}
	
	/* package */static void setNeedRefresh(){
		// This write is volatile but not locked, and loadPromotion clears the flag only after a
		// successful parse.
		isNeedRefresh = true;
	}

	private static void loadPromotion(final WmPromotionCallback callback) {
		WmLog.d(TAG, "loadPromotion");

		// Both success and failure reach the callback on the UI thread. A failed request leaves
		// cachedPromotion and isNeedRefresh as they were.
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final ResponseData responseData = PromotionService.info();
				WmLog.d(TAG, "loadPromotion: " + responseData.getResult());
				
				if (responseData.getResult().isSuccess()) {
					try {
						// The cache is replaced before the flag is cleared and before images are
						// cached. A parse exception therefore leaves both the old cache and the
						// flag untouched.
						// The callback gets this load's promotion, whatever replaces the cache later.
						final WmPromotion promotion = new WmPromotion((Map) responseData.getResponse());
						cachedPromotion = promotion;
						
						// Refresh Clear
						isNeedRefresh = false;
						
						// Image Cache
						PromotionImageCacheManager.intialize(PromotionService.getContext(), promotion);
						
						// Callback
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onResult(WmError.getSuccessResult(DOMAIN), promotion);
								}
							});
						}
					} catch (Exception e) {
						WmLog.e(TAG, e.toString(), e);
						
						// Callback
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Every exception inside the try maps to this one error code.
									callback.onResult(WmError.getResult(DOMAIN, 268435463), null);
								}
							});
						}
					}
				} else {
					// Callback
					if (callback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The server's own WmError is forwarded unchanged, with a null
								// promotion.
								callback.onResult(responseData.getResult(), null);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Three empty lists satisfy the constructor's casts and loops, so the instance has no entries
	 * and posts no actions. cachedPromotion is written here without the class lock.
	 */
	private final static void createEmptyPromotion(){
		WmLog.d(TAG, "createEmptyPromotion");
		
		final Map<String,List<Map>> emptyPromotion = new HashMap<String,List<Map>>();
		emptyPromotion.put("actionList", new ArrayList<Map>());
		emptyPromotion.put("completeList", new ArrayList<Map>());
		emptyPromotion.put("exposeList", new ArrayList<Map>());
		
		cachedPromotion = new WmPromotion(emptyPromotion);
	}
	
	/**
	 * 프로모션 정보를 요청할 때 결과를 수신하기 위해 사용되는 콜백 인터페이스입니다.
	 */
	public interface WmPromotionCallback {
		/**
		 * 프로모션 정보 요청 결과를 수신하는 콜백 메소드입니다.
		 * 
		 * @param result 요청 결과가 성공인 경우 {@link WmError#isSuccess()}가 <i>true</i>를 반환하며,
		 *            프로모션의 포맷이 잘못되었거나 네트워크 에러 등 실패일 경우 {@link WmError#isSuccess()}가 <i>false</i>를
		 *            반환합니다.
		 * @param promotion 요청 결과가 성공일 경우 프로모션 정보를 포함합니다. 요청 결과가 실패일 경우엔 null 입니다.
		 */
		public void onResult(WmError result, WmPromotion promotion);
	}

	/**
	 * 프로모션 로깅 결과를 수신받기 위한 인터페이스.
	 */
	public interface WmPromotionLogCallback {
		/**
		 * This is called on the UI thread with the expose request's result, which may be a
		 * failure.
		 */
		public void onLog(WmError result);
	}
}
