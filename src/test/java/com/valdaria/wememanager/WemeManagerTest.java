package com.valdaria.wememanager;

import static com.renrelio.arksphere.PluginJobsTest.startGame;
import static com.renrelio.arksphere.PluginJobsTest.unity;
import static com.valdaria.weme.Platform.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ViewFlipper;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.stub.PlatformServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WemeManagerTest {
    /**
     * Answers to requestAsyncBroker with object Promo and method OnBroker arrive as Unity messages
     * made of this prefix and the JSON answer.
     */
    private static final String ANSWER = "Promo.OnBroker: ";
    private PlatformServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        PromotionService.expirePromotionData();
        WmPromotionEndingPopup.expireEndingPopupPromotion();
        game = startGame();
        startAndLogin(server, "ann@mail.example");
        WemeManager.initialize();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Parses every answer so far, in the order Unity received them.
     */
    static List<JSONObject> answers() {
        return unity().stream().filter(m -> m.startsWith(ANSWER))
                .map(m -> (JSONObject) JSONValue.parse(m.substring(ANSWER.length()))).collect(Collectors.toList());
    }

    static String request(String method, Map<String, String> params) {
        JSONObject request = new JSONObject();
        request.put("uri", "wemePromotionUI://" + method);
        // The id comes from the number of Unity messages so far, so two requests get the same id
        // if no message arrived in between; broker checks that the answer carries it.
        request.put("requestId", "req-" + unity().size());
        request.put("params", new JSONObject(params));
        return request.toJSONString();
    }

    /** Unity's async call; returns the next answer Unity gets. */
    JSONObject broker(String method, Map<String, String> params) {
        int before = answers().size();
        String request = request(method, params);
        WemeManager.requestAsyncBroker(game, request, "Promo", "OnBroker");
        // Waits for the answer count to grow, then takes the answer at the old count's index,
        // which is the first new one.
        waitFor(() -> answers().size() > before);
        JSONObject answer = answers().get(before);
        assertEquals(((JSONObject) JSONValue.parse(request)).get("requestId"), answer.get("requestId"));
        return answer;
    }

    static Object result(JSONObject answer, String key) {
        return ((JSONObject) answer.get("result")).get(key);
    }

    static View find(Dialog dialog, String tag) {
        return dialog.getWindow().getDecorView().findViewWithTag(tag);
    }

    static void touch(View view, float downX, float upX) {
        // A down and an up at y 10 with no moves between them: from 300 to 100 is a leftward
        // swipe, from 100 to 300 a rightward one, and equal x values a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, 10, 0));
    }

    String opened() {
        // Robolectric's getNextStartedActivity takes the intent off its queue, so each call reads
        // the next activity the game started.
        return shadowOf(game).getNextStartedActivity().getDataString();
    }

    @Test
    public void bannerShowsValidatesAndHides() {
        // A valid request answers code 0 and adds a strip with two children, one per banner
        // promotion, to the content view.
        JSONObject shown = broker("showBannerPromotion", Map.of("orientation", "portrait"));
        assertEquals("wemePromotionUI://showBannerPromotion", shown.get("uri"));
        assertEquals(0L, result(shown, "code"));
        ViewGroup strip = game.findViewById(android.R.id.content).findViewWithTag("weme_promotion_ui_banner");
        assertEquals(2, strip.getChildCount());
        // Showing the banners sends their ids in one expose request, in the background.
        waitFor(() -> count(server, "/expose/games/arksphere/playerkeys/player1 {\"promoIds\":[1,2]}") == 1);
        strip.getChildAt(0).performClick();
        assertEquals("http://promo.example/1", opened());

        // A missing orientation and an unknown orientation each get their own message.
        assertEquals("invalid parameter", result(broker("showBannerPromotion", Map.of()), "message"));
        assertEquals("orientation invalid", result(broker("showBannerPromotion", Map.of("orientation", "sideways")), "message"));
        assertEquals(0L, result(broker("hideBannerPromotion", Map.of()), "code"));
        // Hiding removes the strip from the view tree altogether.
        assertNull(game.findViewById(android.R.id.content).findViewWithTag("weme_promotion_ui_banner"));
    }

    @Test
    public void popupPagesRunsAndHidesForToday() {
        assertEquals("style invalid", result(broker("showPopupPromotion", Map.of("orientation", "portrait", "style", "stacked")), "message"));
        // The single style shows one page.
        assertEquals(0L, result(broker("showPopupPromotion", Map.of("orientation", "portrait", "style", "single")), "code"));
        Dialog single = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewFlipper) find(single, "weme_promotion_ui_popup_image_viewflipper")).getChildCount());
        broker("hidePopupPromotion", Map.of());
        assertFalse(single.isShowing());

        // The multiple style shows three pages here, with the more button visible on the first.
        broker("showPopupPromotion", Map.of("orientation", "landscape", "style", "multiple"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewFlipper flipper = (ViewFlipper) find(dialog, "weme_promotion_ui_popup_image_viewflipper");
        View more = find(dialog, "weme_promotion_ui_popup_more_button");
        assertEquals(3, flipper.getChildCount());
        assertEquals(View.VISIBLE, more.getVisibility());
        // A swipe from x 300 to 100 moves to page 1, where the more button is gone; the reverse
        // swipe moves back to page 0.
        touch(flipper, 300, 100);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.GONE, more.getVisibility());
        touch(flipper, 100, 300);
        assertEquals(0, flipper.getDisplayedChild());
        // Five seconds of main-looper time let the flipper advance to page 1 by itself.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, flipper.getDisplayedChild());
        // A tap without movement opens the shown page's promotion, 4, and sends its click.
        touch(flipper, 200, 200);
        assertEquals("http://promo.example/4", opened());
        waitFor(() -> count(server, "/click/games/arksphere/playerkeys/player1 {\"promoId\":4") == 1);

        ((CheckBox) find(dialog, "weme_promotion_ui_popup_today_checkbox")).setChecked(true);
        // Closing with the today box checked hides the popup, so the next show answers
        // NO_PROMOTION.
        find(dialog, "weme_promotion_ui_popup_close_button").performClick();
        assertFalse(dialog.isShowing());
        assertEquals((long) WmError.NO_PROMOTION, result(broker("showPopupPromotion", Map.of("orientation", "portrait", "style", "multiple")), "code"));
    }

    @Test
    public void popupRefetchedAfterAPauseDropsAGonePromotionAndSurvivesAnError() {
        // The seed's list is live, so removing promotion 5 before the first show leaves two pages.
        JSONArray promotions = (JSONArray) server.seed().get("promotions");
        promotions.removeIf(p -> ((Map<?, ?>) p).get("promoId").equals(5L));
        broker("showPopupPromotion", Map.of("orientation", "portrait", "style", "multiple"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewFlipper flipper = (ViewFlipper) find(dialog, "weme_promotion_ui_popup_image_viewflipper");
        assertEquals(2, flipper.getChildCount());
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();

        // Promotion 3 is removed too; setNeedRefresh plus a pause and resume of the game make the
        // open popup fetch again and drop that page.
        promotions.removeIf(p -> ((Map<?, ?>) p).get("promoId").equals(3L));
        PromotionService.setNeedRefresh();
        instrumentation.callActivityOnPause(game);
        instrumentation.callActivityOnResume(game);
        waitFor(() -> flipper.getChildCount() == 1);
        // With one page left, the page container and the right button are hidden.
        assertEquals(View.GONE, find(dialog, "weme_promotion_ui_popup_page_container").getVisibility());
        assertEquals(View.GONE, find(dialog, "weme_promotion_ui_popup_right_button").getVisibility());

        // After logout, pausing and resuming again leaves the open popup showing with its one
        // page.
        WmCore.getInstance().logout(null);
        waitFor(() -> !WmCore.getInstance().isAuthorized());
        instrumentation.callActivityOnPause(game);
        instrumentation.callActivityOnResume(game);
        // Runs the work the resume queued before checking that nothing changed.
        shadowOf(game.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(1, flipper.getChildCount());
    }

    @Test
    public void stationListsTheOtherGamesAndRunsOne() {
        // No app is installed for any scheme in this test; the list shows two entries, and the
        // second opens promotion 7.
        assertEquals(0L, result(broker("showStationPromotion", Map.of()), "code"));
        ViewGroup list = (ViewGroup) find(ShadowDialog.getLatestDialog(), "weme_promotion_ui_station_list");
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        assertEquals("http://promo.example/7", opened());
    }

    @Test
    public void endingPopupAnswersEachTapAndHides() {
        // Show answers with the action onShow as well as code 0, and each tap below sends one more
        // answer with its own action.
        JSONObject shown = broker("showEndingPopupPromotion", Map.of("orientation", "portrait"));
        assertEquals("onShow", shown.get("action"));
        assertEquals(0L, result(shown, "code"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[][] taps = {{"weme_promotion_ui_ending_banner", "onClickBanner"},
                {"weme_promotion_ui_ending_other_games_button", "onClickOtherGames"},
                {"weme_promotion_ui_ending_exit_button", "onClickExit"}};
        for (String[] tap : taps) {
            find(dialog, tap[0]).performClick();
            assertEquals(tap[1], answers().get(answers().size() - 1).get("action"));
        }
        // The first activity started is promotion 1's URL from the banner tap, and after the three
        // taps the dialog no longer shows.
        assertEquals("http://promo.example/1", opened());
        assertFalse(dialog.isShowing());

        broker("showEndingPopupPromotion", Map.of("orientation", "landscape"));
        find(ShadowDialog.getLatestDialog(), "weme_promotion_ui_ending_close_button").performClick();
        assertEquals("onClickClose", answers().get(answers().size() - 1).get("action"));
        broker("showEndingPopupPromotion", Map.of("orientation", "portrait"));
        // hideEndingPopupPromotion closes the popup shown by the previous request.
        broker("hideEndingPopupPromotion", Map.of());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncBrokerReturnsTheHandlersAnswerOrAnError() {
        AtomicReference<String> answer = new AtomicReference<>();
        // The sync call runs on its own thread while await idles the main looper, so work it waits
        // for on that looper can run.
        new Thread(() -> answer.set(WemeManager.requestSyncBroker(game, request("hideBannerPromotion", Map.of())))).start();
        JSONObject hidden = (JSONObject) JSONValue.parse(await(answer));
        assertEquals("wemePromotionUI://hideBannerPromotion", hidden.get("uri"));
        assertEquals(0L, result(hidden, "code"));

        // An unknown method answers straight away on the test thread with the same error code
        // start gives for a null configuration.
        JSONObject unknown = (JSONObject) JSONValue.parse(WemeManager.requestSyncBroker(game, request("showNothing", Map.of())));
        assertEquals(268435458L, result(unknown, "code"));
    }

    @Test
    public void notificationSendsEachGateLoadUntilRemoved() {
        // Enabling, removing and then enabling twice more leaves one registration, so one login
        // sends exactly one Gate.OnGate message.
        WemeManager.setEnableNotification("Gate", "OnGate");
        WemeManager.removeNotification();
        WemeManager.setEnableNotification("Gate", "OnGate");
        WemeManager.setEnableNotification("Gate", "OnGate");
        assertTrue(login("ann@mail.example").isSuccess());
        List<String> gates = unity().stream().filter(m -> m.startsWith("Gate.OnGate: ")).collect(Collectors.toList());
        assertEquals(1, gates.size());
        // 13 is the length of the prefix "Gate.OnGate: " with its trailing space.
        JSONObject gate = (JSONObject) JSONValue.parse(gates.get(0).substring(13));
        assertEquals("arksphere", ((JSONObject) gate.get("gameDomain")).get("gameId"));
        // After removal the next login's gate load sends nothing more.
        WemeManager.removeNotification();
        assertTrue(login("ann@mail.example").isSuccess());
        assertEquals(1, unity().stream().filter(m -> m.startsWith("Gate.OnGate: ")).count());
    }
}
