/*
 * Singleton facade that the game calls into the SDK. Login first runs SDK init through
 * LoginManager and only then opens LoginActivity. The shared LoginTypes.isLoggedIn flag is set on
 * a successful login and cleared by onGameQuit. The floating controller is shown and hidden
 * through the DragonControllerView instance for the given context. Payment runs synchronously
 * through StoreBilling, and role records go to the server on a background thread.
 */
package com.peldevik.overseas.sdk;

import android.app.Activity;
import android.content.Context;

import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.login.DragonControllerView;
import com.peldevik.overseas.sdk.login.LoginActivity;
import com.peldevik.overseas.sdk.login.session.LoginApiClient;
import com.peldevik.overseas.sdk.login.session.LoginManager;
import com.peldevik.overseas.sdk.payment.CmgePayListener;
import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;

import java.util.HashMap;

import billing.StoreBilling;

/**
 * The SDK's entry for the game: login, floating controller, payment and role records.
 */
public class CmgeSdkManager {
    private static CmgeSdkManager instance;

    private CmgeSdkManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still share a single instance.
     */
    public static synchronized CmgeSdkManager getInstance() {
        if (instance == null) {
            instance = new CmgeSdkManager();
        }
        return instance;
    }

    /**
     * Initialises the SDK, then opens the login screen. A failed init reaches the callback with -1.
     */
    public void launchLoginActivity(final Activity activity, final ILoginCallback callback, final boolean autoLogin) {
        // LoginActivity starts only inside the init callback, so no login screen appears when init
        // fails.
        LoginManager.getInstance().initSdk(activity, new ICallback() {
            @Override
            public void call(boolean success, String desc) {
                if (!success) {
                    callback.callback(-1, desc, null);
                    return;
                }
                LoginActivity.start(activity, autoLogin, new ILoginCallback() {
                    @Override
                    public void callback(int resultCode, String msg, LoginResult result) {
                        // Only code 0 sets the flag. A quit (-2) or a failure leaves it as it was
                        // before the call is passed on.
                        if (resultCode == 0) {
                            LoginTypes.isLoggedIn = true;
                        }
                        callback.callback(resultCode, msg, result);
                    }
                }, false);
            }
        });
    }

    /**
     * Sets the shake option before showing. The overload below shows the controller without
     * changing that option.
     */
    public void showDragonController(Context context, int x, int y, boolean shake) {
        DragonControllerView.setIsshake(shake);
        DragonControllerView.getInstance(context).show(x, y);
    }

    public void showDragonController(Context context, int x, int y) {
        DragonControllerView.getInstance(context).show(x, y);
    }

    public void hideDragonController(Context context) {
        DragonControllerView.getInstance(context).detach();
    }

    /**
     * Detaches the controller and clears the logged-in flag, so a later login sets the flag again.
     */
    public void onGameQuit(Context context) {
        DragonControllerView.getInstance(context).detach();
        LoginTypes.isLoggedIn = false;
    }

    /**
     * Only the feePointID entry is read. The listener runs on the caller's thread once purchase
     * returns, for example with code 0 and PAY_SUCCEEDED when purchase returns true, or code -1
     * and PAY_NOT_PAID otherwise.
     */
    public void pay(Activity activity, HashMap<String, String> params, CmgePayListener listener) {
        String feePointId = params.get("feePointID");
        boolean paid = StoreBilling.purchase(activity, feePointId);
        listener.onPayFinish(new PayCallbackInfo(paid ? 0 : -1, paid ? "PAY_SUCCEEDED" : "PAY_NOT_PAID", feePointId));
    }

    public void recordUserRole(final Context context, final String zoneId, final String zoneName, final String roleId,
                               final String roleName, final String roleLevel) {
        // The server call runs on a new thread with nothing returned to the caller, so this method
        // returns immediately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginApiClient.from(context).recordRole(zoneId, zoneName, roleId, roleName, roleLevel);
            }
        }).start();
    }
}
