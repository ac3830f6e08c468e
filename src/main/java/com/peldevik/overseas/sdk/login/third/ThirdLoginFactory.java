package com.peldevik.overseas.sdk.login.third;

import android.content.Context;

import com.peldevik.overseas.sdk.common.util.LogUtil;
import com.peldevik.overseas.sdk.utils.ResUtil;
import com.peldevik.reflex.tools.ICmgeThirdLogin;

/**
 * Creates the third-party logins from the class names in the settings cmge_third_login_*;
 * null when a login has no setting or its class cannot be made.
 */
public class ThirdLoginFactory {
    private static ThirdLoginFactory instance;
    private Context context;

    public static synchronized ThirdLoginFactory getInstance() {
        if (instance == null) {
            instance = new ThirdLoginFactory();
        }
        return instance;
    }

    /** the settings are read through this context; the login screen sets it */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public ICmgeThirdLogin getFirstLogin() {
        return create("cmge_third_login_first");
    }

    public ICmgeThirdLogin getSecondaryLogin() {
        return create("cmge_third_login_second");
    }

    public ICmgeThirdLogin getThirdLogin() {
        return create("cmge_third_login_third");
    }

    public ICmgeThirdLogin getFourthLogin() {
        return create("cmge_third_login_fourth");
    }

    public ICmgeThirdLogin getFifthLogin() {
        return create("cmge_third_login_fifth");
    }

    private ICmgeThirdLogin create(String setting) {
        int id = context == null ? 0 : ResUtil.getStringId(context, setting);
        if (id == 0) {
            return null;
        }
        try {
            return (ICmgeThirdLogin) Class.forName(context.getString(id)).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LogUtil.e("third login " + setting + ": " + e);
            return null;
        }
    }
}
