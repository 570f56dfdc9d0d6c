/*
 * Fetches the gate's JSON for the configured game with a GET and wraps it in WmGateInfo. It stores
 * the result in a volatile field, notifies the listeners and schedules the next load after the
 * interval the answer gives. Only the newest instance keeps refreshing, because its constructor
 * stops the previous instance's timer. loadGateInfo runs on the caller's thread and re-arms
 * refreshing, while scheduled reloads run on the shared scheduler thread, so listeners may be
 * called from either. A failed load keeps the last good info and schedules nothing, so refreshing
 * stops until loadGateInfo is called again.
 */
package com.valdaria.weme.gate;

import android.content.Context;
import android.net.Uri;

import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.gate.WmGateTypes.WmGateServiceStatus;
import com.valdaria.weme.gate.info.WmGateInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Asks the gate server about the configured game, keeps the latest answer, tells the listeners and
 * asks again after the interval the gate gives.
 */
public class GateInfoManager {
	private static final String DOMAIN = "Gate";

	/**
	 * One thread is shared by every manager, so scheduled reloads run one at a time.
	 */
	private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();

	private final WmConfiguration configuration;

	/**
	 * Copy-on-write lets listeners be added or removed while load iterates over them on another
	 * thread.
	 */
	private final List<WmCore.WmGateInfoUpdateListener> listeners = new CopyOnWriteArrayList<WmCore.WmGateInfoUpdateListener>();

	private volatile WmGateInfo gateInfo;

	private ScheduledFuture<?> autoRefresh;

	/** Set by stopAutoRefresh, so that a reload already under way does not start the next one. */
	private boolean autoRefreshStopped = false;

	/** The newest manager: making one ends the reload of the one it replaces. */
	private static GateInfoManager current;

	public GateInfoManager(Context context, WmConfiguration configuration) {
		this.configuration = configuration;
		// The class lock makes replacing current atomic when managers are built on several threads
		// at once.
		synchronized (GateInfoManager.class) {
			if (current != null) {
				current.stopAutoRefresh();
			}
			current = this;
		}
	}

	public ResponseData loadGateInfo() {
		synchronized (this) {
			// Clearing the flag lets an explicit load restart the periodic refresh after
			// stopAutoRefresh.
			autoRefreshStopped = false;
		}
		return load();
	}

	@SuppressWarnings("unchecked")
	private ResponseData load() {
		// Example: with gate URL U, code AS01, version 1.0.0, market google and zone real, the
		// request goes to U?gameCode=AS01&gameVersion=1.0.0&market=google&zone=real.
		Uri.Builder url = Uri.parse(configuration.getGateUrl()).buildUpon()
				.appendQueryParameter("gameCode", configuration.getGameCode())
				.appendQueryParameter("gameVersion", configuration.getGameVersion())
				.appendQueryParameter("market", configuration.getMarketCode());
		if (configuration.getServerZone() != null) {
			url.appendQueryParameter("zone", configuration.getServerZone().getName());
		}
		HttpManager.HttpResponseData answer = HttpManager.requestGET(url.toString(), HttpManager.HttpResponseType.JSON);
		if (!answer.isSuccess()) {
			return new ResponseData(WmError.getResult(DOMAIN, WmError.NETWORK_ERROR, "gate: " + answer), null);
		}
		WmGateInfo loaded;
		try {
			// A body that is not a JSON object, or that WmGateInfo rejects with a runtime
			// exception, is reported as a network error as well.
			loaded = new WmGateInfo((Map<String, Object>) answer.getBody());
		} catch (RuntimeException e) {
			WmLog.e(DOMAIN, "loadGateInfo", e);
			return new ResponseData(WmError.getResult(DOMAIN, WmError.NETWORK_ERROR, "gate: " + e), null);
		}
		// The info is stored before the listeners run, so getGateInfo already returns it inside
		// their callbacks.
		gateInfo = loaded;
		WmLog.d(DOMAIN, "loadGateInfo: " + loaded);
		for (WmCore.WmGateInfoUpdateListener listener : listeners) {
			listener.onGateInfoUpdated(loaded);
		}
		// Example: an interval of 600 reloads ten minutes later, and each successful reload
		// schedules the next one.
		scheduleRefresh(loaded.getRefreshIntervalSeconds());
		return new ResponseData(WmError.getSuccessResult(DOMAIN), loaded);
	}

	private synchronized void scheduleRefresh(long seconds) {
		// If a stop landed while this load was running, the stop wins and no new timer is set.
		if (autoRefreshStopped) {
			return;
		}
		if (autoRefresh != null) {
			// cancel(false) lets a reload that is already running finish, and keeps at most one
			// pending timer per manager.
			autoRefresh.cancel(false);
		}
		autoRefresh = SCHEDULER.schedule(new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, seconds, TimeUnit.SECONDS);
	}

	public synchronized void stopAutoRefresh() {
		autoRefreshStopped = true;
		if (autoRefresh != null) {
			autoRefresh.cancel(false);
			autoRefresh = null;
		}
	}

	public WmGateInfo getGateInfo() {
		return gateInfo;
	}

	public void addGateInfoUpdateListener(WmCore.WmGateInfoUpdateListener listener) {
		listeners.add(listener);
	}

	public void removeGateInfoUpdateListener(WmCore.WmGateInfoUpdateListener listener) {
		listeners.remove(listener);
	}

	/** Success while the client is open or in test; else the gate's own message. */
	public static WmError checkPlayable(WmGateInfo gateInfo) {
		WmGateServiceStatus status = gateInfo.getClient().getStatus();
		// Both maintenance and closed give NOT_PLAYABLE, carrying the gate's client message.
		if (status == WmGateServiceStatus.WM_GATE_SERVICE_OPEN || status == WmGateServiceStatus.WM_GATE_SERVICE_TEST) {
			return WmError.getSuccessResult(DOMAIN);
		}
		return WmError.getResult(DOMAIN, WmError.NOT_PLAYABLE, gateInfo.getClient().getMessage());
	}
}
