/*
 * Tests WmCore's lifecycle against a PlatformServer started fresh from its seed for each test:
 * start, login, resume, suspend, logout, withdraw, tonic requests and gate listeners. Each test
 * drives the SDK through the Platform helpers. Those helpers block by idling the main looper until
 * a callback fills an AtomicReference. The test then checks both WmCore's state and the request
 * lines the server recorded. Some tests change the seed or stop the server between calls to see
 * how the next call answers.
 */
package com.valdaria.weme;

import static com.valdaria.weme.Platform.*;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Looper;

import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.promotion.WmPromotionTest;
import com.valdaria.weme.stub.PlatformServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WmCoreTest {
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test gives fresh request counts and unchanged seed data.
        server = startServer();
        // Referer data is held statically by WmCore, so it is emptied here to keep one test's
        // invitation data away from another test's first login.
        WmCore.setRefererData(new String[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startLoadsTheGateRenewsTheSavedLoginAndPostsTheBundleOnce() {
        assertEquals("2.0.0", WmCore.getSdkVersion(RuntimeEnvironment.getApplication()));
        Bundle bundle = new Bundle();
        // The biUrl points back at the test server, so the post it triggers shows up among
        // server.requests().
        bundle.putString("biUrl", server.url("/bi?event=install"));
        WmCore.setBundle(bundle);
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        // The callback records true only if the start succeeded and it ran on the main looper, so
        // a callback on a worker thread makes the assertion below fail.
        WmCore.start(RuntimeEnvironment.getApplication(), config(server, WmServerZone.WM_SERVER_ZONE_REAL),
                r -> onMain.set(r.isSuccess() && Looper.myLooper() == Looper.getMainLooper()));
        assertTrue(await(onMain));
        assertEquals("arksphere", WmCore.getInstance().getGameId());
        // The real zone shows no toast; startAnswersItsErrors checks that the beta zone does.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(login("ann@mail.example").isSuccess());
        String playerKey = WmCore.getInstance().getPlayerKey();

        // A second start with a saved login renews it, leaving the player authorized with the same
        // player key.
        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
        assertTrue(WmCore.getInstance().isAuthorized());
        assertEquals(playerKey, WmCore.getInstance().getPlayerKey());
        // Two starts ran, yet the install event is posted once, and the next assertion rules out
        // any other POST to /bi.
        waitFor(() -> count(server, "POST /bi?event=install") == 1);
        assertEquals(1, count(server, "POST /bi"));
    }

    @Test
    public void startKeepsTheCrashHandlerItFinds() throws Exception {
        // Saved so the finally block can restore the JVM-wide handler for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> reported = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported.add(ex));
        try {
            // Start must keep the handler set above reachable, so a crash on another thread still
            // lands in reported.
            assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            // join returns once the thread has died, after the default handler has run.
            crashing.join();
            assertEquals("crash", reported.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void startAnswersItsErrors() {
        // A null configuration is answered with this error code through the callback.
        assertEquals(268435458, start(null).getCode());

        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_BETA)).isSuccess());
        // Only a non-real zone shows a toast naming the zone.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ServerZone: WM_SERVER_ZONE_BETA"));

        // With the server down the gate can't load, so start answers NETWORK_ERROR and leaves no
        // instance behind.
        server.stop();
        assertEquals(WmError.NETWORK_ERROR, start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).getCode());
        assertNull(WmCore.getInstance());
    }

    @Test
    public void loginTakesThePlayerKeyAndCompletesTheInvitationOnAFirstLogin() {
        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
        // Referer data set after start still reaches the first login, and the percent-encoded
        // offer_id arrives decoded: offer%2042 becomes offer 42 in the request body.
        WmCore.setRefererData(new String[] {"utm=mail", "offer_id=offer%2042"});
        assertTrue(login("ann@mail.example").isSuccess());
        assertEquals("player1", WmCore.getInstance().getPlayerKey());
        assertEquals("WmAuthData [provider=email, accountId=ann@mail.example]", WmCore.getInstance().getAuthData().toString());
        // The invitation completion is sent in the background, so the test waits for its request
        // line instead of asserting at once.
        waitFor(() -> count(server, "/invite/1.0/complete/games/arksphere/playerkeys/player1 {\"offerId\":\"offer 42\"}") == 1);

        // A repeat login for the same account keeps player1 and sends no second invitation, as the
        // count of /invite/ lines stays 1.
        assertTrue(login("ann@mail.example").isSuccess());
        assertEquals("player1", WmCore.getInstance().getPlayerKey());
        assertEquals(1, count(server, "/invite/"));
    }

    @Test
    public void loginAnswersARestrictionAndAClosedGate() {
        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
        // The seed restricts this account, and the error carries the restriction's reason, code
        // and permit date.
        WmError restricted = login("cheater@mail.example");
        assertEquals(268435473, restricted.getCode());
        assertEquals("abuse", restricted.getRestrictionInfo().getReason());
        assertEquals("R01", restricted.getRestrictionInfo().getCode());
        // The permit date is compared in milliseconds: the expected value is 1900000000 times
        // 1000.
        assertEquals(1900000000L * 1000, restricted.getRestrictionInfo().getPermitDate().getTime());
        assertFalse(WmCore.getInstance().isAuthorized());

        // The seed map is live, so the changed status takes effect on the gate load the next login
        // performs.
        server.seed().put("status", "maintenance");
        WmError closed = login("ann@mail.example");
        assertEquals(WmError.NOT_PLAYABLE, closed.getCode());
        assertEquals("Welcome", closed.getMessage());
    }

    @Test
    public void resumeLogsInAgainAndSuspendStopsTheGateReload() throws Exception {
        // A refresh interval of 1 makes the gate reload often enough to be seen within waitFor's
        // ten seconds.
        server.seed().put("refreshInterval", 1);
        startAndLogin(server, "ann@mail.example");
        AtomicReference<WmError> resumed = new AtomicReference<>();
        WmCore.getInstance().resume(resumed::set);
        assertTrue(await(resumed).isSuccess());
        // Resume logs in again, giving a second /login/ line after the one from startAndLogin.
        assertEquals(2, count(server, "/login/"));
        long gates = count(server, "GET /gate");
        // Waits for at least one periodic reload, so the later check shows that suspend stopped a
        // running schedule.
        waitFor(() -> count(server, "GET /gate") > gates);
        WmPromotionTest.promotion(false);
        // Counted after a first promotion fetch, so the check below measures only the fetch made
        // after suspend.
        long infos = count(server, "/info/");

        AtomicReference<WmError> suspended = new AtomicReference<>();
        WmCore.getInstance().suspend(suspended::set);
        assertTrue(await(suspended).isSuccess());
        long afterSuspend = count(server, "GET /gate");
        // The pause gives any reload still scheduled time to reach the server; the count must not
        // move.
        Thread.sleep(1500);
        assertEquals(afterSuspend, count(server, "GET /gate"));
        WmPromotionTest.promotion(false);
        // After suspend, the fetch requests /info/ exactly once more instead of answering only
        // from the earlier result.
        assertEquals(infos + 1, count(server, "/info/"));

        // a second start replaces the gate's manager; suspend then stops all gate reloading
        AtomicReference<WmError> resumedAgain = new AtomicReference<>();
        // Resuming restarts reloading, so the start below replaces a manager that is reloading.
        WmCore.getInstance().resume(resumedAgain::set);
        assertTrue(await(resumedAgain).isSuccess());
        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
        AtomicReference<WmError> suspendedAgain = new AtomicReference<>();
        WmCore.getInstance().suspend(suspendedAgain::set);
        assertTrue(await(suspendedAgain).isSuccess());
        long afterSecondSuspend = count(server, "GET /gate");
        // A longer pause, so a reload left running on either manager would show up in the count.
        Thread.sleep(2500);
        assertEquals(afterSecondSuspend, count(server, "GET /gate"));
    }

    @Test
    public void logoutAndWithdrawForgetThePlayer() {
        startAndLogin(server, "ann@mail.example");
        AtomicReference<WmError> loggedOut = new AtomicReference<>();
        // Logout forgets the key and the authorization, and a later resume answers with an error
        // code instead of logging in.
        WmCore.getInstance().logout(loggedOut::set);
        assertTrue(await(loggedOut).isSuccess());
        assertFalse(WmCore.getInstance().isAuthorized());
        assertNull(WmCore.getInstance().getPlayerKey());
        AtomicReference<WmError> resumed = new AtomicReference<>();
        WmCore.getInstance().resume(resumed::set);
        assertEquals(268435457, await(resumed).getCode());

        assertTrue(login("ann@mail.example").isSuccess());
        AtomicReference<WmError> withdrawn = new AtomicReference<>();
        // Withdraw deletes the player on the server by its key, so the next login for the same
        // account gets a new key, player2.
        WmCore.getInstance().withdraw(withdrawn::set);
        assertTrue(await(withdrawn).isSuccess());
        assertFalse(WmCore.getInstance().isAuthorized());
        assertEquals(1, count(server, "DELETE /tonic/auth/1.0/players/games/arksphere/playerkeys/player1"));
        assertTrue(login("ann@mail.example").isSuccess());
        assertEquals("player2", WmCore.getInstance().getPlayerKey());

        // without a callback the agreement is reset all the same
        BooleanSupplier agreementReset = () -> {
            // Each poll calls onActivityResult with this request code and no data, then reads the
            // agreement value from the end of the newest log line tagged WmPlatformView.
            WmCore.onActivityResult(128951, 0, null);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WmPlatformView");
            return logs.get(logs.size() - 1).msg.endsWith("agreement=false");
        };
        // The agreement is set to true before each call, so a false value can only come from the
        // reset.
        WmPlatformView.setAgreement(true);
        // A null callback must not stop logout from resetting the agreement.
        WmCore.getInstance().logout(null);
        waitFor(agreementReset);
        assertTrue(login("ann@mail.example").isSuccess());
        WmPlatformView.setAgreement(true);
        // The same check for withdraw, which needs the login made just above.
        WmCore.getInstance().withdraw(null);
        waitFor(agreementReset);
    }

    @Test
    public void requestReachesTheServiceThroughTonic() {
        startAndLogin(server, "ann@mail.example");
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The answer's third map holds the uri and the fourth holds the count that was sent.
        WmCore.getInstance().request("ranking/top", Collections.singletonMap("session", "s1"),
                Collections.singletonMap("count", 3), (result, uri, header, response) -> answer.set(new Object[] {result, uri, header, response}));
        Object[] a = await(answer);
        assertTrue(((WmError) a[0]).isSuccess());
        assertEquals("ranking/top", a[1]);
        assertEquals("ranking/top", ((Map<?, ?>) a[2]).get("uri"));
        // The count comes back as a Long, so the expected value is 3L; an Integer 3 would not be
        // equal.
        assertEquals(3L, ((Map<?, ?>) a[3]).get("count"));
    }

    @Test
    public void gateListenersGetEachLoadUntilRemoved() {
        startAndLogin(server, "ann@mail.example");
        List<WmGateInfo> updates = new CopyOnWriteArrayList<>();
        WmCore.WmGateInfoUpdateListener listener = updates::add;
        // Added after startAndLogin, so only later gate loads reach it; the next login loads the
        // gate once, giving one update.
        WmCore.getInstance().addGateInfoUpdateListener(listener);
        assertTrue(login("ann@mail.example").isSuccess());
        assertEquals(1, updates.size());
        assertEquals("arksphere", updates.get(0).getGameDomain().getGameId());
        // Once removed, the listener gets nothing from the next login's gate load.
        WmCore.getInstance().removeGateInfoUpdateListener(listener);
        assertTrue(login("ann@mail.example").isSuccess());
        assertEquals(1, updates.size());
    }
}
