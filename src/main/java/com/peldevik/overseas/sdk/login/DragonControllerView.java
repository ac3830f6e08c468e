/*
 * Runs the single floating ball that overlays the screen once a player is logged in, together with
 * the ControllerMenu it opens. show checks the session and adds the ball through addToWindow,
 * which also shows and hides the menu once to place both; onTouchEvent then handles dragging,
 * snapping to an edge and tap toggling of the menu. A CountDownTimer restarted after each touch
 * parks the idle ball half-hidden at the nearer side. State is shared through the m_showing,
 * attached, idle and hidden flags plus one WindowManager.LayoutParams. When shaking is enabled, an
 * accelerometer listener toggles the ball's visibility, and detach unregisters it before removing
 * the windows.
 */
package com.peldevik.overseas.sdk.login;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.peldevik.overseas.sdk.common.config.LoginTypes;
import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.util.DisplayUtil;
import com.peldevik.overseas.sdk.common.util.LogUtil;
import com.peldevik.overseas.sdk.utils.ResUtil;

public class DragonControllerView extends FrameLayout implements FloatControlView
{
	private static DragonControllerView instance = null;

	/**
	 * Read only in show, so changing it affects only later attachments.
	 */
	private static boolean shakeEnabled = false;

	/**
	 * Sizes in dp, converted with DisplayUtil at each use; statusBarTop is the visible frame's top
	 * inset from the last touch.
	 */
	private int iconSize = 40, menuSize = 40, statusBarTop = 0;

	/* 管理WindowManager对象用于添加、移除View对象 */
	WindowManager windowManager;

	/* View对象将被放入WindowManager中以显示在屏幕上 */
	FrameLayout rootView;

	ImageView icon, hideIcon;
	ControllerMenu menu;
	Context context;

	private int screenWidth, screenHeight;

	private WindowManager.LayoutParams layoutParams = null;

	/* 点击前与点触点到view左上角的坐标差值 */
	private int touchOffsetX = 0, touchOffsetY = 0;

	/** 拖动的X与Y坐标值 */
	private int rawX, rawY;

	/** 菜单的可见性 */
	private boolean m_showing = false, attached = false, idle = true, hidden = false;

	/**
	 * Replaced on every startHideTimer call, so only the newest timer can be cancelled on
	 * ACTION_DOWN.
	 */
	private CountDownTimer hideTimer;

	/* 上一次摇动的时间 */
	static long lastShakeTime;
	/* 传感器管理者 */
	private SensorManager sensorManager;

	/**检测摇晃**/
	public final SensorEventListener shakeListener = new SensorEventListener()
	{
		// lastTime is the time of the current event, previousTime that of the last sample taken;
		// lastX, lastY and lastZ are the axes of that sample.
		long lastTime = 0;      //最后一次事件时间
		long previousTime = 0;  //上次传感器事件时间
		float lastX = 0;
		float lastY = 0f;
		float lastZ = 0;
		float shakeForce = 0f; // 晃动幅度

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{

		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			Sensor sensor = event.sensor;
			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{ //加速传感器
				float x = event.values[0];  // x轴方向
				float y = event.values[1];  // y轴方向
				float z = event.values[2];  // z轴方向

				lastTime = System.currentTimeMillis();
				LogUtil.d("当前时间====curTime:" + lastTime + "+==上次时间：" + previousTime + "==上次摇动时间：" + lastShakeTime);
				// Events less than 500 ms after the last sample are ignored, so sampling runs at
				// most twice a second even at SENSOR_DELAY_FASTEST.
				if ((lastTime - previousTime) > 500)
				{ //检测传感器事件是否大于500ms
					// An all-zero previous reading counts as the first event and gives zero force.
					if (lastX == 0 && lastY == 0 && lastZ == 0)
					{ //第一次事件获取xyz
						shakeForce = 0;
					} else
					{ //计算两次传感器事件之间xyz变化量之和
						// Sum of absolute changes per axis; for example a move from (0, 9.8, 0) to
						// (10, 2, 3) gives 10 + 7.8 + 3 = 20.8, which passes the threshold of 15.
						shakeForce = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
						LogUtil.d("晃动幅度====shake:" + shakeForce);
					}
					if (shakeForce > 15)
					{
						LogUtil.d("当前时间====curTime:" + lastTime + "+==上次时间：" + previousTime + "==上次摇动时间：" + lastShakeTime);
						// Shakes within 2000 ms of the last toggle, or while the menu is open, are
						// ignored; lastShakeTime is static and so shared by all listeners.
						if ((lastTime - lastShakeTime) > 2000 && !ControllerMenu.showing)
						{
							// 切换浮球的显示与隐藏
							if (getInstance(getContext()).getVisibility() == View.GONE)
							{
								DragonControllerView.getInstance(getContext()).setVisibility(View.VISIBLE);
							} else
							{
								DragonControllerView.getInstance(getContext()).setVisibility(View.GONE);
							}
							LogUtil.d("晃动幅度====shake:" + shakeForce);
							LogUtil.d("==========摇动===========");
							lastShakeTime = lastTime;
						}
					}

					// The baseline is refreshed on every accepted sample, shake or not, so force
					// is always measured against the sample about 500 ms earlier.
					lastX = x;
					lastY = y;
					lastZ = z;
					previousTime = lastTime;
				}
			}
		}
	};

	/**
	 * Private so that getInstance is the only way in; the menu is built with this view as its
	 * owner, so menu taps call back into removeMenu.
	 */
	private DragonControllerView(Context context)
	{
		super(context);
		this.context = context;
		LogUtil.i("DragonControllerView is Created.");
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		// MIN_VALUE marks the position as unset, so addToWindow applies the caller's x,y only on
		// the first add.
		layoutParams.x = Integer.MIN_VALUE;
		layoutParams.y = Integer.MIN_VALUE;
		// 初始化菜单
		menu = new ControllerMenu(DragonControllerView.this, windowManager);
		LogUtil.i("ControllerMenu instance is Created.");
		initViews();
	}

	/**
	 * Only the first caller's Context is kept; later calls return the same view whatever Context
	 * they pass.
	 */
	public static synchronized DragonControllerView getInstance(Context context)
	{
		if(instance == null){
			instance = new DragonControllerView(context);
		}
		return instance;
	}

	private void updateScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	private void initViews()
	{
		updateScreenSize();

		LayoutInflater inflater = LayoutInflater.from(getContext());
		rootView = (FrameLayout) inflater.inflate(ResUtil.getLayoutId(context, "cmge_dragon_controller"), null);
		icon = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_icon"));
		hideIcon = (ImageView) rootView.findViewById(ResUtil.getId(context, "cmge_dragon_icon_hide"));
		//添加一个FloatControllerView的contentView
		addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Does nothing while the menu is open; otherwise it hides the ball after 5000 ms unless a
	 * touch cancels it.
	 */
	private void startHideTimer()
	{
		if (!m_showing)
		{ //如果没有显示就定时5s自动隐藏浮动按钮
			hideTimer = new CountDownTimer(5000, 1000)
			{
				@Override
				public void onTick(long arg0)
				{
				}

				@Override
				public void onFinish()
				{
					try
					{
						if (idle && attached && !m_showing)
						{
							hidden = true;
							icon.setVisibility(View.GONE);
							hideIcon.setVisibility(View.VISIBLE);
							// A ball right of centre is moved to x = screenWidth and one at or
							// left of centre to x = 0, showing the matching half-hidden image; for
							// example with a 1080 px screen, x = 600 goes to 1080.
							if (layoutParams.x > screenWidth / 2)
							{
								hideIcon.setBackgroundResource(ResUtil.getDrawableId(context, "cmge_dragon_img_hide_left"));
								layoutParams.x = screenWidth;
							}
							else
							{
								hideIcon.setBackgroundResource(ResUtil.getDrawableId(context, "cmge_dragon_img_hide_right"));
								layoutParams.x = 0;
							}

							windowManager.updateViewLayout(DragonControllerView.this, layoutParams);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						detach();
					}
				}
			};
			hideTimer.start();
		}
	}

	public static void setIsshake(boolean _shake)
	{
		shakeEnabled = _shake;
	}

	/**
	 * 从窗口中移除DragonControllerView和ControllerMenu
	 */
	public void removeFromWindow()
	{
		// Hides the menu first so it is never left on screen without the ball; a failed removeView
		// is ignored and attached is cleared anyway.
		if (m_showing)
		{
			LogUtil.i("removeControllerView()- now remove menu");
			menu.hide();
			m_showing = false;
		}
		if (attached)
		{
			LogUtil.i("removeControllerView()- now remove dragon");
			try
			{
				windowManager.removeView(DragonControllerView.this);
			}catch (Exception e){}
			attached = false;
		}
	}

	/**
	 * Builds the window params and adds the ball; on an add failure it returns with attached still
	 * false, so a later show can retry.
	 */
	public void addToWindow(int x, int y)
	{
		LogUtil.i("DragonControllerView - addToWindow(" + x + "," + y + ") called");
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		LogUtil.i("DragonControllerView - 1");
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
		{
			// Same window-type choice as ControllerMenu.showAt: overlay type on API 26 and up,
			// toast or phone from API 21 to 24 depending on the permission, phone otherwise.
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
				layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			}else {
				layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			}
		}else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// On API 28 and up the window may extend into the short-edge cutout area, so edge
		// positions are not pushed inward by a notch.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		LogUtil.i("DragonControllerView - 2");
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.format = PixelFormat.RGBA_8888;
		LogUtil.i("DragonControllerView - 3");
		if (layoutParams.x == Integer.MIN_VALUE)
		{ /* 为避免重复设置而造成dragon乱跳 */
			layoutParams.x = x;
		}
		if (layoutParams.y == Integer.MIN_VALUE)
		{ /* 为避免重复设置而造成dragon乱跳 */
			layoutParams.y = y;
		}
		LogUtil.i("DragonControllerView - 4");
		try
		{
			//调用WindowManager的addView(view)添加子view
			windowManager.addView(DragonControllerView.this, layoutParams);
			// The menu is kept invisible while addMenuView measures it and may shift the ball so
			// both fit on screen.
			menu.setVisibility(View.GONE);
			addMenuView(context);
			//调用contorllerMenu的removeView移除子view
			removeFromWindow();
			// Because attached is still false at this point, the preceding removeFromWindow only
			// hides the menu and clears m_showing; the ball stays in the window at the position
			// addMenuView settled on.
			menu.setVisibility(View.VISIBLE);

		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		// Set only after addView succeeded, which is what lets removeFromWindow and detach remove
		// the ball later.
		attached = true;
		LogUtil.i("isExist is now equals to true");

		startHideTimer();

	}

	/**
	 * Places the ball's top-left corner so the touch point keeps its offset within the view; rawY
	 * has already been corrected for the status bar.
	 */
	public void updatePosition()
	{
		layoutParams.x = rawX - touchOffsetX;
		layoutParams.y = rawY - touchOffsetY;

		// 更新浮动窗口位置参数
		windowManager.updateViewLayout(DragonControllerView.this, layoutParams); // 刷新显示
	}

	/**
	 * The icon image is reset on every call, but attachment happens only with a non-empty session
	 * id, a logged-in flag and the ball not yet attached, so repeated calls do not add it twice.
	 */
	public synchronized void show(int x, int y)
	{
		icon.setBackgroundResource(ResUtil.getDrawableId(context, "cmge_dragon_img"));
		// 只有登录成功或已经登录过才显示
		String sessionId = AppInfoUtil.getSessionId(context);
		boolean accountIsLogin = LoginTypes.isLoggedIn;
		if (null != sessionId && !"".equals(sessionId) && !attached && accountIsLogin
		) {
			LogUtil.i("Dragon is going to be attached to window");
			// 添加view到window
			addToWindow(x, y);

			// The listener is registered only on the call that attaches the ball, and detach
			// unregisters it.
			if (shakeEnabled)
			{
				//设置摇动传感器监听
				sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
                /*SENSOR_DELAY_GAME           适合于游戏或摇摆
                 SENSOR_DELAY_NORMAL         默认，设置一个标准的传感器延迟方法
                 SENSOR_DELAY_UI             用于普通的用户界面在正常的标准下*/
				LogUtil.i("==================" + sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST));
			}
		}
	}

	/**
	 * Places the menu next to the ball, opening to its left when the ball is right of centre and
	 * to its right otherwise, moving the ball when the menu would not fit. The ball's window is
	 * updated before the menu is shown.
	 */
	protected void addMenuView(Context context)
	{
		//刷新窗口尺寸
		updateScreenSize();

		android.view.WindowManager.LayoutParams layParams = getWMParams();
		LogUtil.i("addMenuView()- 1");
		// 按钮菜单显示的X坐标
		int menuX = 0;
		//浮球在屏幕右半边，按钮菜单居左显示
		if (layParams.x > getWindow_width() / 2)
		{
			// Each side uses its own background before measuring, so measuredWidth reflects that
			// background.
			menu.rootView.setBackgroundResource(ResUtil.getDrawableId(this.context, "cmge_dragon_right"));
			menu.measureMenu();
			// The menu overlaps 20% of the icon; for example with an 80 px icon (16 px overlap),
			// ball at x = 900 and a 600 px menu, 900 − 584 = 316 is not negative, so menuX becomes
			// 316.
			if (((layParams.x - (menu.measuredWidth - (int) (DisplayUtil.dpToPx(getContext(),
				iconSize) * 0.2))) < 0))
			{
				// 按钮菜单在左边显示不下，浮球右移，菜单从屏幕左边开始显示
				layParams.x = menu.measuredWidth - (int) (DisplayUtil.dpToPx(getContext(),
					iconSize) * 0.2);
				// When the ball is pushed right to make room for a wide menu, this clamp keeps the
				// full icon on screen; menuX stays 0 so the menu starts at the left edge.
				if (layParams.x > getWindow_width()
					- DisplayUtil.dpToPx(getContext(), iconSize))
				{
					// 浮球不超出屏幕右边
					layParams.x = getWindow_width()
						- DisplayUtil.dpToPx(getContext(), iconSize);
				}
			} else
			{
				// 菜单显示在浮球左边，根据浮球的X位置而定
				menuX = layParams.x - menu.measuredWidth
					+ (int) (DisplayUtil.dpToPx(getContext(), iconSize) * 0.2);
			}
		} else
		{
			// 浮球在屏幕左半边，按钮菜单居右显示
			// 设置按钮菜单的背景
			menu.rootView.setBackgroundResource(ResUtil.getDrawableId(this.context, "cmge_dragon_left"));
			menu.measureMenu();	// 测量按钮菜单的大小
			// Negative positions are clamped to 0 before the fit test.
			layParams.x = (layParams.x < 0 ? 0 : layParams.x);

			// 菜单不完全显示，浮球与按钮一起联动
			if (layParams.x + (int) (DisplayUtil.dpToPx(getContext(),
					iconSize) * 0.7) > getWindow_width() - menu.measuredWidth)
			{
				// 菜单靠屏幕右边显示，浮球左移到菜单左侧
				layParams.x = getWindow_width() - menu.measuredWidth
					- (int) (DisplayUtil.dpToPx(getContext(), iconSize) * 0.7);
				// The menu overlaps 70% of the icon here; for example with a 1080 px screen, an 80
				// px icon (56 px) and a 600 px menu, a ball at x = 500 fails 556 ≤ 480, so the
				// ball moves to 424 and the menu starts at 480.
				menuX = getWindow_width() - menu.measuredWidth;
				if (layParams.x < 0)
				{
					layParams.x = 0;
					menuX = (int) (DisplayUtil.dpToPx(getContext(), iconSize) * 0.7);
				}
			} else
			{
				// 菜单紧跟浮球右侧显示
				menuX = layParams.x + (int) (DisplayUtil.dpToPx(getContext(), iconSize) * 0.7);
			}

		}
		LogUtil.i("addMenuView()- 2");
		// Writes the possibly shifted ball position back to its window before the menu opens,
		// keeping both in step.
		setWMParams(layParams);
		//浮球Y坐标加上浮球的一半显示高度减去菜单项显示高度的一半
		int y = layParams.y + (DisplayUtil.dpToPx(getContext(), menuSize) - DisplayUtil.dpToPx(getContext(), ControllerMenu.menuItemSize)) / 2;
		LogUtil.i("addMenuView()- 3");
		// With menuSize and menuItemSize both 40 dp the vertical offset is 0, so the menu's top
		// lines up with the ball's.
		menu.showAt(menuX, y);
		LogUtil.i("addMenuView()- 4");
		// Set only after showAt, and even when showAt returned early because another menu was
		// already open.
		this.m_showing = true;
	}

	/* 从窗口中移除DragonView */
	public synchronized void detach()
	{
		// The sensor listener is unregistered only while attached, so detaching twice is harmless.
		if (attached)
		{
			LogUtil.i("Dragon is going to be detached from window");
			
			// 注销传感器监听
			if(sensorManager != null)
				sensorManager.unregisterListener(shakeListener);
			
			removeFromWindow();
		}
	}

	@Override
	public void removeMenu()
	{
		menu.hide();
		m_showing = false;
	}

	public boolean isMenuShowing()
	{
		return this.m_showing;
	}

	public android.view.WindowManager.LayoutParams getWMParams()
	{
		return layoutParams;
	}

	public int getWindow_width()
	{
		return screenWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The visible frame's top is subtracted from raw Y on every event so that positions match
		// the window's coordinate space below the status bar.
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame);
		statusBarTop = frame.top;
		rawX = (int) event.getRawX();
		rawY = (int) (event.getRawY() - statusBarTop);
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (hideTimer != null)
				{
					hideTimer.cancel();
				}
				idle = false;
				downX = (int) event.getRawX();
				downY = (int) (event.getRawY() - statusBarTop);
				touchOffsetX = (int) event.getX();
				touchOffsetY = (int) event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The ball cannot be dragged while the menu is open or while it is half-hidden.
				if (!m_showing && !hidden)
				{
					updatePosition();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Movement under 10 px on both axes counts as a tap; a tap first brings a hidden
				// ball back and otherwise toggles the menu.
				if (Math.abs(downX - rawX) < 10 && Math.abs(downY - rawY) < 10)
				{
					if (hidden)
					{
						icon.setVisibility(View.VISIBLE);
						hideIcon.setVisibility(View.GONE);
						windowManager.updateViewLayout(DragonControllerView.this, layoutParams);

						hidden = false;
					} else if (!m_showing)
					{	//显示悬浮按钮菜单
						// Set before addMenuView, which sets it again after showing the menu.
						m_showing = true;
						windowManager.updateViewLayout(DragonControllerView.this, layoutParams);
						addMenuView(this.getContext());
					} else
					{	//隐藏悬浮按钮菜单
						m_showing = false;
						menu.hide();
					}
					rawX = downX;
					rawY = downY;

				} else if (!m_showing && !hidden)
				{
					// On release after a drag the ball keeps its Y but snaps to x = 0 if the
					// finger was left of centre, or to screenWidth minus the icon width otherwise.
					int y = rawY - touchOffsetY;
					//将按钮粘连在两边
					int x = rawX < screenWidth / 2 ? 0 : screenWidth - DisplayUtil.dpToPx(getContext(), iconSize);
					layoutParams.x = x;
					layoutParams.y = y;
					windowManager.updateViewLayout(DragonControllerView.this, layoutParams);
				}
				downX = 0;
				downY = 0;
				touchOffsetX = touchOffsetY = 0;
				idle = true;
				// Every release restarts the 5 s hide countdown; startHideTimer itself skips this
				// while the menu is open.
				startHideTimer();
				break;
			default:
				break;
		}
		return true;
	}

	/* 按下时触点的屏幕坐标 */
	private int downX, downY;

	public void setShow(boolean show)
	{
		this.m_showing = show;
	}

	/**
	 * Replaces the shared params object, so the ball must already be attached for updateViewLayout
	 * to succeed.
	 */
	public void setWMParams(android.view.WindowManager.LayoutParams params)
	{
		this.layoutParams = params;
		windowManager.updateViewLayout(DragonControllerView.this, this.layoutParams);
	}
}
