/*
 * Implements Platform by routing the game's lifecycle, login, payment and role-tracking calls to
 * CmgeSdkManager, PushUtils and AppsFlyerLib. Startup begins in onCreate: once READ_PHONE_STATE is
 * granted a PushUtils is created, and whether it is granted or refused, message 57 is sent to
 * GameActivity.instance.mHandler. init starts login. On success, callBackLogin builds
 * GameActivity.instance.URLS and sends message 25; if the user quits, relogin sends message 36.
 * The field platformUserId, set at login, is added to every AppsFlyer event that pay and tongji
 * send.
 */
package com.jalneto.dragon.m.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.peldevik.overseas.sdk.CmgeSdkManager;
import com.peldevik.overseas.sdk.ILoginCallback;
import com.peldevik.overseas.sdk.LoginResult;
import com.peldevik.overseas.sdk.payment.CmgePayListener;
import com.peldevik.overseas.sdk.payment.common.entity.PayCallbackInfo;
import com.jalneto.dragon.m.GameActivity;
import com.jalneto.dragon.m.GameEnvironment;
import com.jalneto.dragon.m.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKPlatform implements Platform {
    /**
     * Custom keys placed next to the library's own parameter names in every event map built by pay
     * and tongji.
     */
    public static String AFEventPlatformId = "af_platformId";
    public static String AFEventRoleId = "af_roleId";

    Activity context;
    String TAG = "dragonsdk";
    private JSONObject _payObject;
    private boolean isCanPay = false;
    private static final int RC_READ_PHONE_STATE = 1;
    /**
     * Non-null only after READ_PHONE_STATE is granted; callBackLogin checks for null before
     * reading the token.
     */
    PushUtils pushUtils = null;

    @Override
    public void onCreate(Activity activity) {
        this.context = activity;
        try {
            // Any exception in this block, including one from PushUtils or the handler call, drops
            // into the catch, which requests the permission again. The outcome then arrives
            // through onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                //申请READ_PHONE_STATE权限
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, RC_READ_PHONE_STATE);
            } else {
                Log.i("dragonsdk", "ONXWALKREADY 1");
                // PushUtils is created before message 57 is sent, so push registration is already
                // under way when the game continues.
                pushUtils = new PushUtils(this.context);
                GameActivity.instance.mHandler.sendEmptyMessage(57);
            }
        }catch (Exception e) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, RC_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults (the request was cancelled) counts as a denial. A denial still sends
        // 57 so startup continues, but pushUtils stays null and the login URL then carries an empty
        // pushToken.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //用户同意了权限申请
            Log.i("dragonsdk", "ONXWALKREADY 2");
            pushUtils = new PushUtils(this.context);
            GameActivity.instance.mHandler.sendEmptyMessage(57);
        } else {
            //用户禁止了权限申请
            pushUtils = null;
            GameActivity.instance.mHandler.sendEmptyMessage(57);
        }
    }

    @Override
    public void onStart(Activity context) {
    }



    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(Activity context, int arg0, int arg1, Intent arg2) {
    }

    @Override
    public void onRestart(Activity context) {

    }

    @Override
    public void onStop(Activity context) {
    }

    /**
     * Init does nothing but open the login screen.
     */
    @Override
    public void init(Activity context) {
        login();
    }

    /**
     * Stays "" until the first successful login, so pay and tongji events sent before that carry
     * an empty platform id.
     */
    public String platformUserId = "";

    public void callBackLogin(LoginResult result) {
        CmgeSdkManager.getInstance().showDragonController(context, 0, 100, true);
        String pushToken ="";
        if (pushUtils!=null){
            pushToken =pushUtils.getPushtoken();
        }
        // Stored before the URL is built and before message 25 is sent, so later events can use
        // it.
        platformUserId = result.userId;
        // The user name is URL-encoded; the other values are appended to the query as they are.
        GameActivity.instance.URLS = GameEnvironment.GAMEURL+"?userId="+ result.userId +"&pushToken="+pushToken+"&userName="+Uri.encode(result.userName)+"&isVIP="+result.isVIP+"&supportSmsPrices="+result.supportSmsPrices+"&timestamp="+result.timestamp+"&sign="+result.sign+"&channel=PLGRARD_002_A";
        Log.i("dragonsdk", "GameActivity.instance.URLS = " +GameActivity.instance.URLS);
        // Sent only after URLS has been assigned.
        GameActivity.instance.mHandler.sendEmptyMessage(25);
    }

    @Override
    public void login() {
        CmgeSdkManager.getInstance().launchLoginActivity(context, new ILoginCallback() {
            @Override
            public void callback(int resultCode, String msg, LoginResult result) {
                // Result codes other than 0 and -2 match no case, so the callback does nothing for
                // them and login stops there.
                switch (resultCode) {
                    case 0:// 登陆成功
                        Log.e("dragonsdk", "cmge_sdk_login_succeeded : " + msg);
                        callBackLogin(result);
                        break;
                    case -2:// 玩家登录界面退出登录
                        Log.e("dragonsdk", "cmge_sdk_login_user_quit : " + msg);
                        relogin();
                        break;
                }
            }
        }, true);
    }
    @Override
    public boolean isLogined() {
        // Returns true whatever the login state; nothing in this class tracks it.
        return true;
    }


    @Override
    public void loginFail() {

    }

    @Override
    public void loginSucess() {

    }

    @Override
    public void loginCancel() {

    }

    @Override
    public void relogin() {
        // Hides the controller that callBackLogin and onResume show, then sends message 36 to the
        // game's handler.
        CmgeSdkManager.getInstance().hideDragonController(context);
        GameActivity.instance.mHandler.sendEmptyMessage(36);
    }

    @Override
    public void logout() {
    }

    @Override
    public void pay(String params) {
        try {
            // getString throws JSONException for any missing key, and keys are case-sensitive, so
            // all 15 keys must be present, "Subject" included. Otherwise the catch only prints and
            // no payment starts.
            JSONObject jsonparams = new JSONObject(params);
            final String _out_trade_no = jsonparams.getString("orderNo");
            String amount =  jsonparams.getString("amount");
            final String subject =  jsonparams.getString("Subject");
            String extraInfo =  jsonparams.getString("extraInfo");
            final String roleId =  jsonparams.getString("roleid");
            final String roleName =  jsonparams.getString("rolename");
            String roleLevel =  jsonparams.getString("rolelevel");
            final String serverId =  jsonparams.getString("serverid");
            final String serverName =  jsonparams.getString("servername");
            String vip =  jsonparams.getString("rolevip");
            String partId =  jsonparams.getString("partId");
            String balance =  jsonparams.getString("balance");
            final String productid =  jsonparams.getString("productid");
            String itemid =  jsonparams.getString("itemid");
            String username =  jsonparams.getString("username");
            // paramsMap is a field shared by every pay call, so it is cleared to drop the previous
            // order's entries before refilling.
            paramsMap.clear();
            paramsMap.put("server", serverName);           //服务器名
            paramsMap.put("serverId", serverId);         //服务器Id
            paramsMap.put("role", roleName);               //角色名称
            paramsMap.put("roleId", roleId);               //角色ID
            paramsMap.put("feePointID", productid);      //计费点ID
            paramsMap.put("goodsDes", subject);            //商品描述
            paramsMap.put("goodsName", subject);           //商品名称
            paramsMap.put("title", "");                     //标题
            // These three values travel through the SDK as the callBackInfo pass-through string.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("orderId",_out_trade_no);
                jsonObject.put("serverid",serverId);
                jsonObject.put("username",username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            paramsMap.put("callBackInfo", jsonObject.toString());     //透传参数
            CmgeSdkManager.getInstance().pay(context, paramsMap, new CmgePayListener() {
                @Override
                public void onPayFinish(PayCallbackInfo info) {
                    // A Toast is shown for every payment result, successful or not.
                    Toast.makeText(context, info.toString(), Toast.LENGTH_SHORT).show();
                    // Only statusCode 0 reports a purchase. Revenue is amount divided by 100 in
                    // integer arithmetic, so "1999" gives 19 and "99" gives 0. An amount that is
                    // not an integer throws NumberFormatException inside this callback.
                    switch (info.statusCode) {
                        case 0: // 支付成功。
                            //收益：金额除以100
                            int revenue = Integer.valueOf(amount) / 100;
                            //定义Map，用来填入各项参数。
                            Map<String, Object> eventValue = new HashMap<String, Object>();
                            //计费点ID
                            eventValue.put(AFInAppEventParameterName.CONTENT_ID, info.feePointId);
                            //商品名称
                            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, subject);
                            //收益
                            eventValue.put(AFInAppEventParameterName.REVENUE, String.valueOf(revenue));
                            //货币类型
                            eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");
                            //用户ID
                            eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GameEnvironment.UserAccountInfoClientId);

                            // roleId comes from this order's JSON; platformUserId is whatever the
                            // last login stored.
                            eventValue.put(AFEventRoleId, roleId);
                            eventValue.put(AFEventPlatformId, platformUserId);

                            //调用SDK的trackEvent函数向AppsFlyer后台发送事件统计数据。
                            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
                            break;
                    }
                }
            });
        } catch (JSONException e) {
            System.out.println("解析出错");
        }
    }

    @Override
    public void exitPlatform() {
    }

    @Override
    public void feedBack() {
    }

    @Override
    public void enterUserCenter() {
    }

    @Override
    public void onResume(Activity activity) {
        // Paired with onPause, which hides the controller.
        CmgeSdkManager.getInstance().showDragonController(context, 0, 300 );
    }

    @Override
    public void onPause(Activity activity) {
        CmgeSdkManager.getInstance().hideDragonController(context);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Lets the SDK know the game is quitting when the activity is destroyed.
        CmgeSdkManager.getInstance().onGameQuit(context);
    }

    private HashMap<String, String> paramsMap = new HashMap<>();
    @Override
    public void tongji(String params ) {
        // All 12 keys must be present or JSONException skips everything. recordUserRole runs for
        // every scene before the branch, and only the three scene ids below send an AppsFlyer
        // event: af_level, af_createrole or af_login.
        try {
            Log.i("dragonsdk", "tongji = "+params);
            JSONObject jsonparams = new JSONObject(params);
            String sceneId = jsonparams.getString("sceneId");
            String roleId =  jsonparams.getString("roleId");
            String roleName =  jsonparams.getString("roleName");
            String roleLevel =  jsonparams.getString("roleLevel");
            String zoneId =  jsonparams.getString("zoneId");
            String zoneName =  jsonparams.getString("zoneName");
            String balance =  jsonparams.getString("balance");
            String Vip =  jsonparams.getString("Vip");
            String partyName =  jsonparams.getString("partyName");
            String roleCtiem =  jsonparams.getString("roleCtiem");
            String roleLeveMTimE =  jsonparams.getString("roleLeveMTimE");
            String power =  jsonparams.getString("power");
            CmgeSdkManager.getInstance().recordUserRole(context, zoneId, zoneName, roleId, roleName, roleLevel);
            if (sceneId.equals("levelUp")){
                // The comparison is on exact strings, so a level of "05" or "5.0" sends no
                // af_level event.
                if (roleLevel.equals("5")) {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GameEnvironment.UserAccountInfoClientId);

                    eventValue.put(AFEventRoleId, roleId);
                    eventValue.put(AFEventPlatformId, platformUserId);

                    AppsFlyerLib.getInstance().trackEvent(context, "af_level", eventValue);
                }
            }else if (sceneId.equals("createRole")){
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GameEnvironment.UserAccountInfoClientId);

                eventValue.put(AFEventRoleId, roleId);
                eventValue.put(AFEventPlatformId, platformUserId);

                AppsFlyerLib.getInstance().trackEvent(context, "af_createrole", eventValue);
            }else if (sceneId.equals("firstEnterCity")){
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GameEnvironment.UserAccountInfoClientId);

                eventValue.put(AFEventRoleId, roleId);
                eventValue.put(AFEventPlatformId, platformUserId);

                AppsFlyerLib.getInstance().trackEvent(context, "af_login", eventValue);
            }
        } catch (JSONException e) {
            System.out.println("解析出错");
        }
    }
    private void getUserData(String signString, String timeStamp) {


    }

}
