/*
 * Tests WmPromotion and PromotionService against a fresh PlatformServer. It covers fetching
 * promotions and splitting them into banner, popup and station lists, caching and refreshing, and
 * the login actions sent with a fetch. It also covers the expose, click and close calls. Other
 * tests use the static helpers install and promotion to register an app for a URL scheme and to
 * fetch promotions synchronously. Promotion data is cached statically, so setUp expires it before
 * each test.
 */
package com.valdaria.weme.promotion;

import static com.valdaria.weme.Platform.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.stub.PlatformServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WmPromotionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        PromotionService.expirePromotionData();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Installs an app that handles the URL scheme. */
    public static void install(Application app, String scheme) {
        // Robolectric's package manager then finds this component for an ACTION_VIEW intent with
        // the scheme, so the app counts as installed to code that queries it.
        ComponentName component = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * refresh true calls refreshPromotion and false calls getPromotion; either way the call
     * blocks, idling the main looper, until the callback gives the result and the promotion.
     */
    public static Object[] promotion(boolean refresh) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        WmPromotion.WmPromotionCallback callback = (result, promotion) -> answer.set(new Object[] {result, promotion});
        if (refresh) {
            WmPromotion.refreshPromotion(callback);
        } else {
            WmPromotion.getPromotion(callback);
        }
        return await(answer);
    }

    static List<Long> ids(List<WmPromotionExpose> exposes) {
        return exposes.stream().map(WmPromotionExpose::getPromotionId).collect(Collectors.toList());
    }

    @Test
    public void getPromotionSplitsSendsActionsCachesAndLogs() {
        install(app, "installedgame");
        startAndLogin(server, "ann@mail.example");
        Object[] answer = promotion(false);
        assertTrue(((WmError) answer[0]).isSuccess());
        WmPromotion promotion = (WmPromotion) answer[1];
        // The info request names the player key from login and sends the device key as mac.
        assertEquals(1, count(server, "GET /tonic/promotion/whitewine/2.0/info/games/arksphere/playerkeys/player1"
                + "?domain=arksphere.example&os=android&market=google&displaytype=android_hdpi&mac=" + WmSystem.getDeviceKey(app)));
        assertEquals(List.of(1L, 2L), ids(promotion.getBannerExposeList()));
        assertEquals(List.of(3L, 4L), ids(promotion.getPopupExposeList()));
        assertEquals(List.of(7L), ids(promotion.getStationExposeList()));
        assertEquals("levelup", promotion.getActionList().get(0).getActionCode());
        assertTrue(PromotionImageCacheManager.getImageFile(app, promotion.getStationExposeList().get(0)).exists());
        // A second plain fetch returns the very same object from the cache; only after
        // setNeedRefresh does a new object come, with a second /info/ request.
        assertSame(promotion, promotion(false)[1]);
        PromotionService.setNeedRefresh();
        assertNotSame(promotion, promotion(false)[1]);
        assertEquals(2, count(server, "/info/"));
        // Each of the two fetches sent a login and a firstlogin action, so both counts reach 2.
        waitFor(() -> count(server, "{\"actionCode\":\"login\"") == 2 && count(server, "{\"actionCode\":\"firstlogin\"") == 2);

        assertTrue(login("ann@mail.example").isSuccess());
        promotion(true);
        // After a new login, a refreshed fetch sends login a third time, but firstlogin is not
        // sent again.
        waitFor(() -> count(server, "{\"actionCode\":\"login\"") == 3);
        assertEquals(2, count(server, "{\"actionCode\":\"firstlogin\""));

        AtomicReference<WmError> logged = new AtomicReference<>();
        WmPromotion.logExposes(promotion.getBannerExposeList(), logged::set);
        assertTrue(await(logged).isSuccess());
        // The exposes go in one PUT listing their ids in list order.
        assertEquals(1, count(server, "PUT /tonic/promotion/whitewine/2.0/expose/games/arksphere/playerkeys/player1 {\"promoIds\":[1,2]}"));
        assertTrue(PromotionService.click(3).getResult().isSuccess());
        // Only the start of the click body is matched, since the mac value follows.
        assertEquals(1, count(server, "PUT /tonic/promotion/whitewine/2.0/click/games/arksphere/playerkeys/player1 {\"promoId\":3,\"mac\""));
        assertTrue(PromotionService.close(4).getResult().isSuccess());
        assertEquals(1, count(server, "POST /tonic/promotion/whitewine/2.0/close/playerkeys/player1 {\"promoId\":4}"));
    }

    @Test
    public void getPromotionAnswersEachGuardAndKeepsTheCacheOnBadData() {
        server.stop();
        start(config(server, WmServerZone.WM_SERVER_ZONE_REAL));
        // The start above failed with the server down, so the fetch answers this code.
        assertEquals(268435470, ((WmError) promotion(false)[0]).getCode());
        try {
            // server is reassigned, so tearDown stops the new server.
            server = startServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
        // Started but not logged in, the fetch answers the same code resume gives after logout.
        assertEquals(268435457, ((WmError) promotion(false)[0]).getCode());

        assertTrue(login("ann@mail.example").isSuccess());
        WmPromotion kept = (WmPromotion) promotion(false)[1];
        JSONObject video = new JSONObject();
        video.put("promoId", 9);
        video.put("exposeType", "video");
        ((JSONArray) server.seed().get("promotions")).add(video);
        Object[] bad = promotion(true);
        assertEquals(268435463, ((WmError) bad[0]).getCode());
        assertNull(bad[1]);
        assertSame(kept, promotion(false)[1]);

        // With status test, a refreshed fetch succeeds with an empty banner list and no /info/
        // request; the two counted are the kept fetch and the failed refresh.
        server.seed().put("status", "test");
        assertTrue(login("ann@mail.example").isSuccess());
        Object[] test = promotion(true);
        assertTrue(((WmError) test[0]).isSuccess());
        assertTrue(((WmPromotion) test[1]).getBannerExposeList().isEmpty());
        assertEquals(2, count(server, "/info/"));
    }
}
