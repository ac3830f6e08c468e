/*
 * A single screen builds one of several views in code, chosen by the mc_view_id extra. View 6
 * replaces everything with a WebView of the stored service URL. View 4 collects a name and
 * password and binds the account through a BaseTask. View 2 shows the service contacts stored at
 * init. Any other value shows the account name and user id from the session. The bind fields exist
 * only in view 4.
 */
package com.peldevik.overseas.sdk.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevik.overseas.sdk.common.storage.AppInfoUtil;
import com.peldevik.overseas.sdk.common.storage.LoginPrefs;
import com.peldevik.overseas.sdk.common.util.BaseTask;
import com.peldevik.overseas.sdk.common.util.DisplayUtil;
import com.peldevik.overseas.sdk.common.util.StringUtil;
import com.peldevik.overseas.sdk.login.session.AccountValidator;
import com.peldevik.overseas.sdk.login.session.LoginApiClient;
import com.peldevik.overseas.sdk.utils.ResUtil;

/**
 * Opened from the floating menu with extra mc_view_id: 1 account, 4 binding a guest account,
 * 2 customer service details, 6 the service URL. Without it the account view shows.
 */
public class ManagementCenterActivity extends Activity
{
	EditText bindName, bindPassword;
	TextView message;
	Button submit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Falls back to 1 when the extra is absent, which takes the account branch.
		int viewId = getIntent().getIntExtra("mc_view_id", 1);
		if (viewId == 6)
		{
			setContentView(MultifunctionalActivity.webView(this, LoginPrefs.getServiceUrl(this)));
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16dp converted to pixels, so the padding looks the same size at every density.
		int padding = DisplayUtil.dpToPx(this, 16);
		layout.setPadding(padding, padding, padding, padding);
		message = new TextView(this);
		layout.addView(message);
		if (viewId == 4)
		{
			bindName = addField(layout, "cmge_mc_bind_name");
			bindPassword = addField(layout, "cmge_mc_bind_password");
			bindPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			submit = new Button(this);
			submit.setText(ResUtil.getStringId(this, "cmge_mc_bind_submit"));
			submit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					bind();
				}
			});
			layout.addView(submit);
		}
		else if (viewId == 2)
		{
			message.setText(serviceText());
		}
		else
		{
			// The name and id come from the session kept by AppInfoUtil, and each is "" before any
			// login.
			message.setText(text("cmge_mc_account", AppInfoUtil.getAccountName(this), AppInfoUtil.getUserId(this)));
		}
		setContentView(layout);
	}

	private EditText addField(LinearLayout layout, String hint)
	{
		EditText field = new EditText(this);
		field.setSingleLine();
		field.setHint(ResUtil.getStringId(this, hint));
		layout.addView(field);
		return field;
	}

	private String text(String name, Object... args)
	{
		// The named string is used as a format pattern, and args fills its placeholders.
		return getString(ResUtil.getStringId(this, name), args);
	}

	/** The service e-mail, mail body and service-center address stored at init, or a line saying none is set. */
	private String serviceText()
	{
		String email = LoginPrefs.getServiceEmail(this).trim();
		// Turns each literal backslash-n pair from the server into a real line break, so
		// "Hi\nThanks" becomes two lines.
		String body = LoginPrefs.getMailBody(this).trim().replace("\\n", "\n");
		String center = LoginPrefs.getServiceCenterUrl(this).trim();
		StringBuilder lines = new StringBuilder();
		if (!StringUtil.isEmpty(email))
		{
			lines.append(text("cmge_mc_service_email", email)).append('\n');
		}
		if (!StringUtil.isEmpty(body))
		{
			lines.append(body).append('\n');
		}
		if (!StringUtil.isEmpty(center))
		{
			lines.append(text("cmge_mc_service_center", center));
		}
		// The final trim drops the trailing newline. For example, with only the email set, the
		// result is the email line alone, and with nothing set it is the cmge_mc_service_none
		// text.
		return lines.length() == 0 ? text("cmge_mc_service_none") : lines.toString().trim();
	}

	/** Checks the name and password, then binds the logged-in guest account to them off the main thread. */
	private void bind()
	{
		final String name = bindName.getText().toString().trim();
		final String password = bindPassword.getText().toString();
		// The name goes only through the username rule, so an e-mail address that the login screen
		// accepts can be rejected here.
		int result = AccountValidator.checkUserName(name, this);
		if (result == AccountValidator.VALID)
		{
			result = AccountValidator.checkPassword(password, this);
		}
		if (result != AccountValidator.VALID)
		{
			// A failing rule result is passed to setText(int) as a string resource id.
			message.setText(result);
			return;
		}
		new BaseTask<Boolean>()
		{
			@Override
			protected Boolean fetchResult()
			{
				// The server call runs on BaseTask's worker thread, and onResult runs later on the
				// main thread.
				return LoginApiClient.from(ManagementCenterActivity.this).bindAccount(name, password);
			}

			@Override
			protected void onResult(Boolean bound)
			{
				if (bound)
				{
					Toast.makeText(ManagementCenterActivity.this, ResUtil.getStringId(ManagementCenterActivity.this, "cmge_mc_bind_done"), Toast.LENGTH_SHORT).show();
					// The screen closes only after a successful bind. A failure keeps the form
					// open so the player can retry.
					finish();
				}
				else
				{
					message.setText(ResUtil.getStringId(ManagementCenterActivity.this, "cmge_mc_bind_failed"));
				}
			}

			@Override
			public Activity getActivity()
			{
				// BaseTask checks this activity and drops the result when it is finishing.
				return ManagementCenterActivity.this;
			}

			@Override
			protected void onCancelled()
			{
			}
		}.start();
	}
}
