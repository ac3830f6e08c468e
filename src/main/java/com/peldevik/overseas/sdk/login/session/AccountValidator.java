package com.peldevik.overseas.sdk.login.session;

import android.content.Context;

import com.peldevik.overseas.sdk.common.util.StringUtil;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**
 * Account rules. A result other than VALID is the string resource id of the broken rule.
 */
public class AccountValidator {
    public static final int VALID = 0;

    /** 4-20 letters, digits or _, starting with a letter */
    public static int checkUserName(String name, Context context) {
        if (StringUtil.isEmpty(name)) {
            return ResUtil.getStringId(context, "cmge_rule_name_empty");
        }
        return name.matches("[A-Za-z][A-Za-z0-9_]{3,19}") ? VALID : ResUtil.getStringId(context, "cmge_rule_name");
    }

    public static int checkEmail(String email, Context context) {
        return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") ? VALID
                : ResUtil.getStringId(context, "cmge_rule_email");
    }

    /** 6-20 letters or digits */
    public static int checkPassword(String password, Context context) {
        return password != null && password.matches("[A-Za-z0-9]{6,20}") ? VALID
                : ResUtil.getStringId(context, "cmge_rule_password");
    }
}
