package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalneto.dragon.m.R;
import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.login.ControllerMenu;
import com.peldevik.overseas.sdk.login.DragonControllerView;
import com.peldevik.overseas.sdk.login.session.LoginManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

/** Shared by the tests: the SDK server stand-in, the main looper and the SDK's singletons. */
public final class SdkTestSupport {
    private static SdkServer server;

    private SdkTestSupport() {
    }

    /**
     * Starts the SDK server stand-in once per sandbox, on the port of the app's server setting; a test class with its
     * own shadows runs in another sandbox, so the server that an earlier sandbox left on that port is stopped first.
     */
    public static synchronized SdkServer server(Context context) throws Exception {
        if (server == null) {
            Object earlier = System.getProperties().get("testsupport.sdkserver");
            if (earlier != null) {
                earlier.getClass().getMethod("stop").invoke(earlier);
            }
            server = SdkServer.start(URI.create(context.getString(R.string.cmge_sdk_server_url)).getPort());
            System.getProperties().put("testsupport.sdkserver", server);
        }
        return server;
    }

    /** Runs the main looper until the condition holds: background work delivers its results there. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Statics outlive a test in Robolectric's sandbox: each test starts logged out, with no button. */
    public static void resetSdk() throws Exception {
        setStatic(DragonControllerView.class, "instance", null);
        setStatic(LoginManager.class, "instance", null);
        ControllerMenu.showing = false;
        LoginTypes.isLoggedIn = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
