package com.valdaria.weme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.stub.PlatformServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the platform stand-in, and WmCore started and logged in against it as a game does. */
public class Platform {
    public static PlatformServer startServer() throws IOException {
        try (InputStream in = Platform.class.getResourceAsStream("/platform/seed.json")) {
            return PlatformServer.start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static WmConfiguration config(PlatformServer server, WmServerZone zone) {
        return new WmConfiguration(zone, "AS01", "1.0.0", "arksphere.example", "google", server.url("/gate"));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T> T await(AtomicReference<T> result) {
        waitFor(() -> result.get() != null);
        return result.get();
    }

    public static WmError start(WmConfiguration config) {
        AtomicReference<WmError> result = new AtomicReference<>();
        WmCore.start(RuntimeEnvironment.getApplication(), config, result::set);
        return await(result);
    }

    public static WmError login(String account) {
        AtomicReference<WmError> result = new AtomicReference<>();
        WmCore.getInstance().login(new WmAuthData("email", account, "token-" + account), result::set);
        return await(result);
    }

    /** Starts WmCore against the server and logs in with the account. */
    public static void startAndLogin(PlatformServer server, String account) {
        assertTrue(start(config(server, WmServerZone.WM_SERVER_ZONE_REAL)).isSuccess());
        assertTrue(login(account).isSuccess());
    }

    /** How many requests the server has had whose line holds the text. */
    public static long count(PlatformServer server, String text) {
        return server.requests().stream().filter(r -> r.contains(text)).count();
    }
}
