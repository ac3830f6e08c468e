/*
 * Builds the horizontal strip of menu buttons that opens beside the floating ball and runs as its
 * own overlay window. The layout is inflated once, then measureMenu decides which items are
 * visible and records the strip's natural size, which the owning FloatControlView reads to place
 * it. showAt and hide add and remove the strip through the shared WindowManager, guarded by the
 * static showing flag. A tap closes the menu and, depending on the item, either sends a support
 * email or opens ManagementCenterActivity with an mc_view_id telling it which page to show.
 */
package com.peldevik.overseas.sdk.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.peldevik.overseas.sdk.CmgeSdkManager;
import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.storage.LoginPrefs;
import com.peldevik.overseas.sdk.common.util.DisplayUtil;
import com.peldevik.overseas.sdk.common.util.IntentUtil;
import com.peldevik.overseas.sdk.common.util.LogUtil;
import com.peldevik.overseas.sdk.common.util.StringUtil;
import com.peldevik.overseas.sdk.utils.ResUtil;

import java.util.Locale;

public class ControllerMenu extends HorizontalScrollView implements View.OnClickListener
{
	/** 悬浮按钮菜单可见性 */
	public static boolean showing = false;

	/** 悬浮按钮菜单项宽，高 */
	public static int menuItemSize = 40;

	/**
	 * Natural size in pixels of rootView, refreshed by each measureMenu call; the floating ball
	 * reads measuredWidth to decide where the strip fits on screen.
	 */
	public int measuredHeight, measuredWidth;

	public LinearLayout rootView;
	LinearLayout bindItem, servicesItem, accountItem, bbsItem, moreGameItem;
	TextView bindText, servicesText, accountText, bbsText, moreGameText;
	ImageView bindImage, servicesImage, accountImage, bbsImage, moreGameImage;

	/**
	 * Kept across showAt calls, so every show overwrites its size, type, flags and position before
	 * the view is added.
	 */
	private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
	Context context;
	WindowManager windowManager;
	/**
	 * Set only when the owner passed in is a FloatControlView; onClick tells it to drop the menu,
	 * so with the AttributeSet constructor it stays null and no owner is notified.
	 */
	private FloatControlView floatView = null;

	public ControllerMenu(Context context, WindowManager windowManager, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.windowManager = windowManager;
		initViews();
	}

	/**
	 * Takes its Context from the owning view, and the same WindowManager must be used later for
	 * both showAt and hide.
	 */
	public ControllerMenu(View floatView, WindowManager windowManager)
	{
		super(floatView.getContext());
		if (floatView instanceof FloatControlView)
		{
			this.floatView = (FloatControlView)floatView;
		}
		this.context = floatView.getContext();
		this.windowManager = windowManager;
		initViews();
	}
	
	/**
	 * 获得当前应用名称
	 * @param context
	 * @return app name
	 */
	public static String getAppName(Context context) {
		// Looks up the label resource id from the package info and resolves it; any failure,
		// including a label set as plain text with no resource, is caught and ends in null.
		try
		{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int labelRes = packInfo.applicationInfo.labelRes;
			return context.getResources().getString(labelRes);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with no parent, so rootView's own layout params are ignored and the FrameLayout
		// params passed to addView below decide its size.
		rootView = (LinearLayout) inflater.inflate(ResUtil.getLayoutId(context, "cmge_dragon_menu"), null);
		accountItem = (LinearLayout) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_account"));
		accountItem.setOnClickListener(this);
		accountImage = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_account_img"));
		accountText = (TextView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_account_text"));
		
		bindItem = (LinearLayout) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_bind"));
		bindItem.setOnClickListener(this);
		bindImage = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_bind_img"));
		bindText = (TextView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_bind_text"));
		
		bbsItem = (LinearLayout) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_bbs"));
		bbsItem.setOnClickListener(this);
		bbsImage = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_bbs_img"));
		bbsText = (TextView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_bbs_text"));
		
		servicesItem = (LinearLayout) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_services"));
		servicesItem.setOnClickListener(this);
		servicesImage = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_services_img"));
		servicesText = (TextView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_services_text"));
		
		moreGameItem = (LinearLayout) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_moregame"));
		moreGameItem.setOnClickListener(this);
		moreGameImage = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_moregame_img"));
		moreGameText = (TextView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_item_moregame_text"));
		// The strip is wrap_content wide and exactly menuItemSize dp tall, so with the default 40
		// it is 40 dp high at any density.
		addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(getContext(), menuItemSize)));
		// Measuring in the constructor makes measuredWidth valid before the first showAt, not only
		// after a later re-measure.
		measureMenu();
	}
	
	private void sendFeedbackEmail()
	{
		// Each preference is trimmed, so surrounding whitespace never reaches the mail address,
		// body, subject or URL.
		final String EMAIL = LoginPrefs.getServiceEmail(context).trim();
		final String MATTER_CODE = LoginPrefs.getMailBody(context).trim();
		final String BBS_AFFIX = LoginPrefs.getMailSubjectSuffix(context).trim();
		final String SERVICE_CETNER_URL = LoginPrefs.getServiceCenterUrl(context).trim();

		// Turns the two-character sequence backslash plus n stored in the preference into real
		// line breaks in the mail body.
		String body = MATTER_CODE.replace("\\n", "\n");
		// The subject is the language and country tag, the app label, then epoch seconds and the
		// suffix, for example "[en-US][Game]" followed by the seconds; a null app name appears as
		// the text null.
		String title = "[" + getLocale() + "][" + getAppName(context) + "]" + getTime() + BBS_AFFIX;

		//用Intent的方式来发送邮件
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Needed because the start may come from a non-Activity context such as the overlay's.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("mailto:" + EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);   // 邮件标题
		intent.putExtra(Intent.EXTRA_TEXT, body);  // 邮件内容
		// Checked first so that devices without a mail handler fall back to the service center
		// page instead of failing to resolve the intent.
		boolean hasMailApp = IntentUtil.isIntentAvailable(context, intent);  //判断是否有邮件app

		try
		{
			if (hasMailApp)
			{
				context.startActivity(intent);
				// After the mail app is opened the floating ball is asked to show again at
				// 300,300, since this path returns from onClick before hideDragonController is
				// reached.
				CmgeSdkManager.getInstance().showDragonController(getContext(), 300, 300);
			} else
			{
				MultifunctionalActivity.startWithUrl(context, SERVICE_CETNER_URL);
			}
		} catch (Exception e)
		{
		}
	}

	private String getLocale(){
		Locale ll = Locale.getDefault();
		return ll.getLanguage() + "-" + ll.getCountry();
	}

	/**
	 * Call this again whenever login or binding state changes, because item visibility changes
	 * measuredWidth.
	 */
	public void measureMenu()
	{
		LogUtil.i("doMeasure() is done");

		//判断是否需要绑定显示与ui调整
		if (null != AppInfoUtil.getBoundAccount(context) && !"".equals(AppInfoUtil.getBoundAccount(context).trim())
		||LoginTypes.GUEST != LoginPrefs.getLoginType(context)){
			// && binds tighter than ||, so the bind item is hidden when a non-blank bound account
			// exists or when the login type is anything but GUEST; only an unbound guest sees it.
			bindItem.setVisibility(View.GONE);
		}else{
			bindItem.setVisibility(View.VISIBLE);
		}
		//隐藏论坛入口
		bbsItem.setVisibility(View.GONE);

		// UNSPECIFIED in both directions lets the strip report its full width even when it is
		// wider than the screen.
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		rootView.measure(widthSpec, heightSpec);

		measuredHeight = rootView.getMeasuredHeight();
		measuredWidth = rootView.getMeasuredWidth();

		setHorizontalScrollBarEnabled(true);

		LogUtil.i("Dragon Menu height = " + measuredHeight);
		LogUtil.i("Dragon Menu width = " + measuredWidth);
	}

	/**
	 * 显示菜单
	 *
	 * @param xDown    相对屏幕的X坐标
	 * @param yDown    相对屏幕的Y坐标
	 */
	public void showAt(int xDown, int yDown)
	{
		// showing is static, so one open menu blocks showAt on every instance until hide resets
		// it.
		if (showing)
		{
			return;
		}
		setVisibility(View.VISIBLE);
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// API 26 and up need TYPE_APPLICATION_OVERLAY; from API 21 up to but not including N_MR1,
		// a missing SYSTEM_ALERT_WINDOW permission selects TYPE_TOAST, otherwise TYPE_PHONE, and
		// TYPE_PHONE also covers every other level.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
		{
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			}else {
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
		}else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// NOT_TOUCH_MODAL lets touches outside the strip reach the windows below, and
		// NOT_FOCUSABLE keeps key input with the game.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.x = xDown;
		layoutParams.y = yDown;
		// showing is set only after addView returns, so if addView throws the flag stays false and
		// a later showAt tries again.
		windowManager.addView(ControllerMenu.this, layoutParams);
		ControllerMenu.showing = true;
	}

	public void hide()
	{
		if (!showing)
		{
			return;
		}
		showing = false;
		setVisibility(View.GONE);
		// The flag is cleared before removeView, so a failed removal still leaves showing false.
		if (windowManager != null)
		{
			windowManager.removeView(this);
		}
	}

	/**
	 * Whole seconds since the epoch, with the milliseconds cut off by integer division.
	 */
	public String getTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public WindowManager.LayoutParams getWMParams()
	{
		return layoutParams;
	}

	/**
	 * Requires the view to be attached through windowManager, because updateViewLayout needs an
	 * added view.
	 */
	public void setWMParams(android.view.WindowManager.LayoutParams params)
	{
		this.layoutParams = params;
		windowManager.updateViewLayout(ControllerMenu.this, this.layoutParams);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}


	//菜单项点击事件
	@Override
	public void onClick(View v)
	{
		// 点击菜单显示弹出activity:ManagementCenterActivity
		Intent intent = new Intent(getContext(), ManagementCenterActivity.class);
		// Needed because getContext may be a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id = v.getId();

		// The owner is told first so its own menu flag is cleared along with the window being
		// removed.
		if (this.floatView != null) {
			this.floatView.removeMenu();
		}
		this.setVisibility(View.GONE);

		//在activity中显示不同的view
		if (id == ResUtil.getId(context, "cmge_dragon_item_bind"))
		{
			intent.putExtra("mc_view_id", 4);
		}
		else if (id == ResUtil.getId(context, "cmge_dragon_item_services"))
		{
			// A configured service email takes priority over any service URL, and this branch
			// returns before the activity below is started.
			if (!StringUtil.isEmpty(LoginPrefs.getServiceEmail(context).trim())){
				sendFeedbackEmail();
				return;
			}
			String url=LoginPrefs.getServiceUrl(context).trim();
			if (null == url || url.equals("") || !url.startsWith("http")){
				intent.putExtra("mc_view_id", 2);
			}else{
				intent.putExtra("mc_view_id", 6);
			}
		}
		else if (id == ResUtil.getId(context, "cmge_dragon_item_account"))
		{
			intent.putExtra("mc_view_id", 1);
		}
		// Items with no branch above, such as the more-games item, still reach here and start the
		// activity with no mc_view_id extra.
		CmgeSdkManager.getInstance().hideDragonController(getContext());
		getContext().startActivity(intent);
	}
}
