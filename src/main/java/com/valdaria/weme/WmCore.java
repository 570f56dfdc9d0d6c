package com.valdaria.weme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.GateInfoManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.server.TonicResponseData;
import com.valdaria.weme.service.InviteFriendService;
import com.valdaria.weme.service.PresenceService;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.service.TonicService;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The Core of the WEME SDK
 * 
 */
/** Object of the external API
 * 
 */
public class WmCore {

	private static final String DOMAIN = "WmCore";

	private static final String TAG = WmCore.class.getSimpleName();

	private static WmCore instance;

	private static final Object lock = new Object();

	/** Configuration of the Initialization 
	 * 
	 */
	private final WmConfiguration configuration;

	private final GateInfoManager gateInfoManager;

	private final Context context;
	
	/**
	 * Static, so both values are shared by all instances and survive a restart through start.
	 */
	private static Bundle wmBundle = null;
	private static Map<String, String> refererMapData = null;

	public interface WmStartCallback {
		/** Callback in order to return the result of the start
		 * 
		 */
		void onStart(WmError result);
	}

	public interface WmLoginCallback {
		/** Callback in order to return the result of the login
		 * 
		 */
		void onLogin(WmError result);
	}

	public interface WmResumeCallback {
		/** Callback in order to return the result of the resume
		 * 
		 */
		void onResume(WmError result);
	}

	public interface WmSuspendCallback {
		/** Callback in order to return the result of the suspend
		 * 
		 */
		void onSuspend(WmError result);
	}

	public interface WmLogoutCallback {
		/** Callback in order to return the result of the logout <br>
		 * when the logout is completed on invoking a logout  method.
		 * 
		 */
		void onLogout(WmError result);
	}
	
	public interface WmWithdrawCallback {
		/** Callback in order to return the result of the withdraw
		 * 
		 */
		void onWithdraw(WmError result);
	}

	public interface WmRequestCallback {
		/** Callback in order to return the result of the request
		 * 
		 */
		void onRequest(WmError result, String requestUri,
				Map<String, Object> header, Object response);
	}

	public interface WmGateInfoUpdateListener {
		/** Callback in order to receive GateInfo when it is updated
		 * 
		 */
		void onGateInfoUpdated(WmGateInfo wmGateInfo);
	}

	/**
	 * Built from the response of a restricted login or auto login and passed to the callback
	 * inside the WmError.
	 */
	public class WmRestrictionInfo {
		private final String reason;

		private final String code;

		private final Date permitDate;

		private WmRestrictionInfo(JSONObject responseContent) {

			WmLog.d(DOMAIN, "WmRestrictionInfo: " + responseContent);
			// reason and code are null when their keys are absent. A non-string value throws
			// ClassCastException.
			reason = (String) responseContent.get("restrReason");
			code = (String) responseContent.get("restrCode");
			// permitTime is in seconds. For example, 1500 becomes 1,500,000 ms. The cast to Number
			// accepts both integer and decimal JSON values. Without the key, permitDate is null.
			if (responseContent.containsKey("permitTime")) {
				long permitTime = ((Number) responseContent.get("permitTime"))
						.longValue() * 1000L; // ms
				permitDate = new Date(permitTime);
			} else {
				permitDate = null;
			}
		}

		public String getReason() {
			return reason;
		}

		public String getCode() {
			return code;
		}

		public Date getPermitDate() {
			return permitDate;
		}

		@Override
		public String toString() {
			return "WmRestrictionInfo [reason=" + reason + ", code=" + code
					+ ", permitDate=" + permitDate + "]";
		}
	}

	/** Returns the instance of the WmCore, or null until start has succeeded.
	 */
	public static WmCore getInstance() {
		return instance;
	}

	/** Constructor of WmCore
	 * 
	 */
	private WmCore(Context context, WmConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
		this.gateInfoManager = new GateInfoManager(context, configuration);

		// Wraps the process-wide default handler on every construction. The new handler logs
		// uncaught exceptions on any thread, then hands them to the handler it replaced, so a crash
		// is still reported and ends the app as before.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				WmLog.e(DOMAIN, "uncaughtException in " + thread, ex);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	/** Returns the SDK version.<br>
	 * Available even when WmCore is not initialized.
	 */
	public static String getSdkVersion(Context context) {
		// Initializes SdkManager on demand, so the version is available before start.
		if (!SdkManager.isInitialized()) {
			SdkManager.initialize(context);
		}

		return SdkManager.getSdkVersion();
	}
	
	/** Sets the referer data from "key=value" pairs, URL-decoding both parts.
	 */
	public static void setRefererData(String[] referrerPairString) {
		// The map is replaced before parsing. On an exception, parsing stops and pairs read so far
		// are kept. An empty array gives an empty map, and a null array also ends with an empty
		// map.
		refererMapData = new HashMap<String, String>();
		try {
			for (String s : referrerPairString) {
				// The value is all the text after the first "=", and may be empty. A pair without
				// "=" throws, which drops the pairs after it.
				String[] depairString = s.split("=", 2);
				refererMapData.put(URLDecoder.decode(depairString[0],"UTF-8"), URLDecoder.decode(depairString[1],"UTF-8"));
			}
		} catch (Exception e) {
			WmLog.e(DOMAIN, "setRefererData: " + e);
		}
	}
	
	/** Returns the referer data, or null if none was set.
	 */
	public static Map<String, String> getRefererData() {
		return refererMapData;
	}

	/** Starts WME.
	 */
	public static void start(Context context, WmConfiguration configuration,
			final WmStartCallback controllerCallback) {
		WmLog.i(DOMAIN, "start: " + configuration);

		// The lock covers only the argument checks and construction. Loading and module setup run
		// later on the pool, outside the lock.
		synchronized (lock) {
			if (context == null) {
				WmLog.e(DOMAIN, "start: context is null");
				// Even immediate argument errors are posted to the UI thread, so onStart is never
				// called from inside start.
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						controllerCallback.onStart(WmError.getResult(DOMAIN,
								268435458));
					}
				});
				return;
			}

			if (configuration == null) {
				WmLog.e(DOMAIN, "start: config is null");
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						controllerCallback.onStart(WmError.getResult(DOMAIN,
								268435458));
					}
				});
				return;
			}

			WmCommonTypes.WmServerZone serverZone = configuration.getServerZone();
			// The info toast appears for any zone whose name lacks "real". A null zone shows
			// nothing.
			if (serverZone != null && !serverZone.getName().contains("real")) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String infoMsg = "";

						infoMsg += "ServerZone: "
								+ configuration.getServerZone() + "\n";
						infoMsg += "GameCode: " + configuration.getGameCode()
								+ "\n";
						infoMsg += "GameVersion: "
								+ configuration.getGameVersion() + "\n";
						infoMsg += "Domain: " + configuration.getDomain()
								+ "\n";
						infoMsg += "MarketCode: "
								+ configuration.getMarketCode() + "\n";
						infoMsg += "Version: " + SdkManager.getSdkVersion();

						Toast toast = Toast.makeText(context, infoMsg,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				});
			}

			// The previous instance is dropped before construction, so getInstance returns null
			// until this start's background work has succeeded.
			instance = null;

			WmCore wmCore = new WmCore(context, configuration);
			wmCore.start(controllerCallback);
		}
	}

	/**
	 * Order matters: AuthService needs getGameId and TonicService the gate info, so loadGateInfo
	 * must have succeeded first. Any exception fails the whole step with its message, and modules
	 * initialized before it stay initialized.
	 */
	private WmError initModules() {
		WmError result = null;
		try {
			SdkManager.initialize(context);

			AuthService.initialize(context, getGameId());

			PresenceService.initialize(context);
			
			PushService.initialize(context);

			TonicService.initialize(context, gateInfoManager.getGateInfo());

			PromotionService.intialize(context);
			
			result = WmError.getSuccessResult(DOMAIN);

		} catch (Exception e) {
			WmLog.e(DOMAIN, "initModules", e);
			result = WmError.getResult(DOMAIN, 268435470,
					e.getMessage());
		}

		return result;
	}
	
	/** Loads the gate info, initializes the modules and, when playable,
	 * checks the saved authentication.
	 */
	private void start(final WmStartCallback controllerCallback) {
		// All start work runs on a pool thread. Only the callback is posted to the UI thread.
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// load GateInfo
				ResponseData gateInfoRespData = gateInfoManager.loadGateInfo();
				final WmError gateInfoResult = gateInfoRespData.getResult();

				WmError connectResult = null;
				if (gateInfoResult.isSuccess()) {
					// initialize modules
					final WmError initModuleResult = initModules();
					if (initModuleResult.isSuccess()) {
						// Set only after the gate info loaded and every module initialized, so
						// getInstance stays null when either step fails. It is set before the
						// playable check, so a non-playable gate still leaves a usable instance.
						instance = WmCore.this;

						WmGateInfo gateInfo = (WmGateInfo) gateInfoRespData
								.getResponse();

						WmError playResult = GateInfoManager.checkPlayable(gateInfo);
						WmLog.d(DOMAIN, "gateCheckResult: " + playResult);
						
						if ( playResult.isSuccess() ) {
							// auto login to player-service
							ResponseData autoLoginRespData = AuthService
									.autoCheckAuth();

							WmLog.d(DOMAIN, "autoCheckAuth: "
									+ autoLoginRespData.getResult());
						}

						// Start reports success whenever the modules initialized. A failed
						// playable check only skips the auto login and does not reach the
						// callback.
						connectResult = WmError.getSuccessResult(DOMAIN);
					} else {
						connectResult = initModuleResult;
					}

					if (controllerCallback != null) {
						final WmError e = connectResult;
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								controllerCallback.onStart(e);
							}
						});
					}
				} else {
					if (controllerCallback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								controllerCallback
										.onStart(gateInfoResult);
							}
						});
					}
				}
				
				// Runs after the start callback has been posted, whatever the start result was.
				String biUrl = null;
				if(wmBundle != null && wmBundle.getString("biUrl") != null){
					biUrl = wmBundle.getString("biUrl");
					HttpManager.HttpResponseData BIresponse = HttpManager.requestPOST(context, biUrl, null, null, HttpManager.HttpResponseType.NONE);
					
					// The bundle is cleared only on a successful post, so a failed post is retried
					// on the next start with the same bundle.
					if(BIresponse.isSuccess()){
						wmBundle = null;
						WmLog.d(DOMAIN, "HttpResponseData BIresponse : success");
					}
				}
			}
		});
	}

	/** Logs in to the player-service with the given authentication data.<br>
	 * Call it when the game view is ready for the player to use WME.
	 */
	public void login(final WmAuthData authData,
			final WmLoginCallback controllerCallback) {
		WmLog.i(DOMAIN, "login: " + authData);

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {

				ResponseData gateInfoRespData = gateInfoManager.loadGateInfo();
				final WmError gateInfoResult = gateInfoRespData.getResult();

				WmError connectResult = null;
				if (gateInfoResult.isSuccess()) {
					WmGateInfo gateInfo = (WmGateInfo) gateInfoRespData
							.getResponse();

					// check playable
					final WmError playResult = GateInfoManager
							.checkPlayable(gateInfo);
					if (playResult.isSuccess()) {
						// login to player-service
						ResponseData loginRespData = AuthService
								.checkAuth(authData);
						// restricted player
						if (loginRespData.getResult().getCode() == 268435473) {
							connectResult = WmError.getResult(loginRespData
									.getResult().getDomain(),
									loginRespData.getResult().getCode(),
									new WmRestrictionInfo(
											(JSONObject) loginRespData
													.getResponse()));
						} else {
							// request register invite friend
							Map<String, String> data = WmCore.getRefererData();
							// The invite is completed only on a first login that carries an
							// offer_id key. Keys are compared ignoring case, so every case variant
							// triggers its own call.
							if (AuthService.isFirstLogin() && data != null) {
								for (Map.Entry<String, String> entry : data.entrySet()) {
									if (entry.getKey().equalsIgnoreCase("offer_id")) {
										final String uriValue = entry.getValue();

										// Runs on a separate pool task so the login callback does
										// not wait for the invite request.
										ThreadPoolManager.run(new Runnable() {
											@Override
											public void run() {
												InviteFriendService.inviteFriendComplete(uriValue);
											}
										});
									}
								}
							}

							connectResult = loginRespData.getResult();
						}
					} else {

						connectResult = playResult;
					}

					if (controllerCallback != null) {
						final WmError e = connectResult;
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								controllerCallback.onLogin(e);
							}
						});
					}
				} else {
					if (controllerCallback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								controllerCallback
										.onLogin(gateInfoResult);
							}
						});
					}
				}
			}
		});
	}

	/** Resumes the service.<br>
	 * Call it when the game screen is visible again, before using other services.
	 */
	public void resume(final WmResumeCallback controllerCallback) {
		WmLog.i(DOMAIN, "resume");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {

				ResponseData gateInfoRespData = gateInfoManager.loadGateInfo();
				final WmError gateInfoResult = gateInfoRespData.getResult();

				WmError connectResult = null;
				if (gateInfoResult.isSuccess()) {
					WmGateInfo gateInfo = (WmGateInfo) gateInfoRespData
							.getResponse();

					// check playable
					WmError playResult = GateInfoManager
							.checkPlayable(gateInfo);
					if (playResult.isSuccess()) {

						// auto login to player-service
						ResponseData autoCheckAuthRespData = AuthService
								.autoCheckAuth();
						// restricted player
						if (autoCheckAuthRespData.getResult().getCode() == 268435473) {
							connectResult = WmError
									.getResult(
											autoCheckAuthRespData.getResult()
													.getDomain(),
											autoCheckAuthRespData.getResult()
													.getCode(),
											new WmRestrictionInfo(
													(JSONObject) autoCheckAuthRespData
															.getResponse()));
						} else {
							
							if( AuthService.isFirstLogin() ){
								Map<String, String> deeplinkData = WmCore.getRefererData();
								if (deeplinkData != null) {
									for(Map.Entry<String, String> entry : deeplinkData.entrySet()){
										if(entry.getKey().equalsIgnoreCase( "offer_id" )){
								    		// Called inline here, unlike in login, so the resume
								    		// callback waits for the invite request.
								    		InviteFriendService.inviteFriendComplete(entry.getValue());
								    	}
									}
								}
							}
							
							connectResult = autoCheckAuthRespData.getResult();
						}		
					} else {
						connectResult = playResult;
					}

					if (controllerCallback != null) {
						final WmError e = connectResult;
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								controllerCallback.onResume(e);
							}
						});
					}
				} else {
					if (controllerCallback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								controllerCallback
										.onResume(gateInfoResult);
							}
						});
					}
				}
			}
		});
	}

	/** Suspends the service.<br>
	 * Stops the gate info refresh, the presence-service and the tonic connection.<br>
	 * Call it when the game screen is hidden from the player.
	 */
	public void suspend(final WmSuspendCallback controllerCallback) {
		WmLog.i(DOMAIN, "suspend");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Suspend has no failure path and always reports success.
				gateInfoManager.stopAutoRefresh();
				PresenceService.stop();
				TonicService.disconnect();

				PromotionService.setNeedRefresh();
				WmPromotionEndingPopup.expireEndingPopupPromotion();

				if (controllerCallback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							controllerCallback.onSuspend(WmError
									.getSuccessResult(DOMAIN));
						}
					});
				}
			}
		});
	}

	/** Logs out from the player-service.<br>
	 * On success the agreement flag is reset.
	 */
	public void logout(final WmLogoutCallback controllerCallback) {
		WmLog.i(DOMAIN, "logout");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final ResponseData logoutRepData = AuthService.logout();

				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The agreement flag is reset on the UI thread, with or without a callback,
						// before the callback runs, so the callback already sees it cleared.
						if (logoutRepData.getResult().isSuccess()) {
							WmPlatformView.setAgreement(false);
						}
						if (controllerCallback != null) {
							controllerCallback.onLogout(logoutRepData.getResult());
						}
					}
				});
			}
		});
	}
	
	/*
	 * Withdraws from the player service.
	 * On success the agreement flag is reset.
	 */
	 
	public void withdraw(final WmWithdrawCallback controllerCallback) {
        WmLog.i(DOMAIN, "withdraw");

        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                final ResponseData withdrawRespData = AuthService.deletePlayer();

                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Withdraw resets the agreement flag just as logout does, before the
                        // callback runs.
                        if (withdrawRespData.getResult().isSuccess()) {
                            WmPlatformView.setAgreement(false);
                        }

                        if (controllerCallback != null) {
                            controllerCallback.onWithdraw(withdrawRespData.getResult());
                        }
                    }
                });
            }
        });
    }
	
	
	/** Returns whether or not the player authentication is valid.
	 */
	public boolean isAuthorized() {
		boolean authorized = AuthService.isAuthorized();
		
		WmLog.d(DOMAIN, "isAuthorized: " + authorized);
		
		return authorized;
	}

	/** Returns the player key when authorized, else null.
	 */
	public String getPlayerKey() {
		String playerKey = null;
		// Returns null without asking AuthService for the key when not authorized.
		if (isAuthorized()) {
			playerKey = AuthService.getPlayerKey();
			WmLog.d(DOMAIN, "playerKey: " + playerKey);
		} else {
			WmLog.d(DOMAIN, "getPlayerKey: not login");
		}
		return playerKey;
	}

	/*
	 * Returns the game ID from the gate info.
	 */

	public String getGameId() {
		return getGateInfo().getGameDomain().getGameId();
	}

	/*
	 * Returns the authentication data, or null if there is none.
	 */
	public WmAuthData getAuthData() {
		WmAuthData authData = AuthService.getAuthData();

		if (authData == null) {
			WmLog.d(DOMAIN, "getAuthData: authData is null");
		}

		return authData;
	}

	/** Returns the configuration WmCore was started with.
	 */
	public WmConfiguration getConfiguration() {
		return configuration;
	}

	/** Returns the gateway information.
	 */
	public WmGateInfo getGateInfo() {
		return gateInfoManager.getGateInfo();
	}

	/** Sends a request to the service servers with the default timeout of 10 seconds.
	 */
	public void request(String requestUri,
			Map<String, Object> requestHeader, Map<String, Object> requestParam,
			WmRequestCallback controllerCallback) {
		// The timeout is in seconds. The overload below converts it to milliseconds.
		long defaultTimeout = 10L;
		request(requestUri, requestHeader, requestParam, defaultTimeout,
				controllerCallback);
	}

	/** Sends a request to the service servers; timeout is in seconds.
	 */
	public void request(final String requestUri,
			final Map<String, Object> requestHeader,
			final Map<String, Object> requestParam, final long timeout,
			final WmRequestCallback controllerCallback) {
		WmLog.i(DOMAIN, "request: " + requestUri + " : " + requestHeader
				+ " : " + requestParam + " : " + timeout);

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final TonicResponseData tonicResponseData = TonicService
						.request(requestUri, requestHeader, requestParam,
								timeout * 1000);
				if (controllerCallback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							controllerCallback
									.onRequest(tonicResponseData.getResult(),
											tonicResponseData.getRequestUri(),
											tonicResponseData.getHeader(),
											tonicResponseData.getResponse());
						}
					});
				}

			}
		});
	}

	/** Adds the gateway's update-listener.<br>
	 * The event is passed when gateway information has been updated.
	 */
	public void addGateInfoUpdateListener(
			WmGateInfoUpdateListener GateInfoUpdateListener) {
		if (GateInfoUpdateListener == null) {
			WmLog.e(DOMAIN,
					"addGateInfoUpdateListener: parameter is null");
		} else {
			gateInfoManager
					.addGateInfoUpdateListener(GateInfoUpdateListener);
		}
	}

	/** Removes the gateway update-listener which is added. 
	 */
	public void removeGateInfoUpdateListener(
			WmGateInfoUpdateListener GateInfoUpdateListener) {
		if (GateInfoUpdateListener == null) {
			WmLog.e(DOMAIN,
					"removeGateInfoUpdateListener: parameter is null");
		} else {
			gateInfoManager
					.removeGateInfoUpdateListener(GateInfoUpdateListener);
		}
	}
	
	/** Sets the bundle; a null bundle is ignored.<br>
	 * Its "biUrl" is posted once on start.
	 */

	public static void setBundle(Bundle extras) {
		// A null bundle leaves any earlier bundle in place.
		if (extras != null) {
			wmBundle = extras;
		}
	}
	
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		WmLog.d( DOMAIN, "onActivityResult()" );
		
		// Only these two request codes are routed. Results with any other code are ignored.
		if (requestCode == 12844) {
			WmOAuth.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == 128951) {
			WmPlatformView.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** 
	 * Returns the bundle, or null if none is set.
	 */

	public static Bundle getBundle() {
		return wmBundle;
	}
	
	private interface WmServerMessageListener {

		void onServerMessageReceive();

	}

	public Context getContext() {
		return context;
	}

	private void unregisterServerMessageListener(String serverPath,
			WmServerMessageListener serverMessageListener) {

	}

	private void registerServerMessageListener(String serverPath,
			WmServerMessageListener serverMessageListener) {

	}
}
