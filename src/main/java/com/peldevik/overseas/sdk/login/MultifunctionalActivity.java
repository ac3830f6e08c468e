/*
 * Displays a page in a WebView that fills the activity: startWithUrl puts the address in the
 * intent's "url" extra and starts the activity, and onCreate reads that extra back and makes the
 * view built by webView its whole content.
 */
package com.peldevik.overseas.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows a web page, the service center, in a WebView. */
public class MultifunctionalActivity extends Activity
{
	public static void startWithUrl(Context context, String url)
	{
		Intent intent = new Intent(context, MultifunctionalActivity.class);
		intent.putExtra("url", url);
		// Starting an activity from a context that is not an Activity, such as the application,
		// needs FLAG_ACTIVITY_NEW_TASK because there is no current task to join.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(webView(this, getIntent().getStringExtra("url")));
	}

	/** A WebView that opens links in itself, loading url. */
	static WebView webView(Activity activity, String url)
	{
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return webView;
	}
}
