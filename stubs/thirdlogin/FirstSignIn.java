package thirdlogin;

import android.app.Activity;

import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.reflex.tools.ICmgeThirdLogin;
import com.peldevik.reflex.tools.ILoginCallBack;

import java.util.UUID;

/**
 * Stand-in for an outside third-party sign-in service (the login screen's first): it signs in at
 * once and answers with an id and a token made from the device and the provider.
 */
public class FirstSignIn implements ICmgeThirdLogin {
    private ILoginCallBack callBack;

    protected String provider() {
        return "first";
    }

    @Override
    public void loginPrepare(ILoginCallBack callBack, Object params) {
        this.callBack = callBack;
    }

    @Override
    public void autoMaticallLogin(Activity activity) {
        String id = provider() + "_" + AppInfoUtil.getDeviceId(activity);
        callBack.loginResult(true, id, UUID.nameUUIDFromBytes(id.getBytes()).toString().replace("-", ""));
    }
}
