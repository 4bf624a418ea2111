/*
 * Shows a full-screen web page inside the activity, with a gray loading prompt centered on top
 * that disappears once the page has fully loaded. show builds the layout, chooses the address (the
 * intent's "url" extra if it is http or https, otherwise the default), configures the WebView and
 * starts loading. The controller SELECT button or the back key finishes the activity. When a
 * controller service is supplied, it is switched into a d-pad mode.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerDevice;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

public final class MoreGamesView implements GuideView {
	private Activity mActivity;
	private WebView mWebView;
	private TextView tvLoadingPrompt;
	/**
	 * Default page, replaced in show when the intent supplies a web address.
	 */
	private String mUrl = "http://games.example:8080/moregames/index.html";
	
	public MoreGamesView(Activity activity) {
		mActivity = activity;
	}

	private static boolean isWebUrl(String url) {
		if (null == url) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public void show() {
		// Without an activity there is nothing to attach views to, so show does nothing.
		if (null == mActivity) {
			return;
		}
		
		FrameLayout flContent = new FrameLayout(mActivity);
		flContent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mWebView = new WebView(mActivity);
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		flContent.addView(mWebView);
		// The prompt shares the frame with the web view and is added after it, so it is drawn on
		// top until loading completes.
		tvLoadingPrompt = new TextView(mActivity);
		FrameLayout.LayoutParams tvParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParam.gravity = Gravity.CENTER;
		tvLoadingPrompt.setLayoutParams(tvParam);
		tvLoadingPrompt.setTextColor(Color.GRAY);
		tvLoadingPrompt.setText(ControllerDevice.getString(mActivity, 6));
		tvLoadingPrompt.setTextSize(16);
		flContent.addView(tvLoadingPrompt);
		
		mActivity.setContentView(flContent);

		// An intent extra may override the default page with another web page
		String url = mActivity.getIntent().getStringExtra("url");
		// A missing extra or any other scheme keeps the default page.
		if (isWebUrl(url))
			mUrl = url;
		// The settings are applied before loadUrl so that the first load already uses them.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 marks a finished load; GONE removes the prompt from the layout
				// rather than only hiding it.
				if (100 == newProgress && null != tvLoadingPrompt) {
					tvLoadingPrompt.setVisibility(View.GONE);
				}
			};
		});
		mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean onControllerKeyEvent(ControllerKeyEvent evt) {
		int keyCode = evt.getKeyCode();
		// Only the SELECT button is consumed (returns true) and closes the page; every other
		// controller key returns false.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
			mActivity.finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean handleBack() {
		return false;
	}

	@Override
	public void release() {
		
	}

	@Override
	public void onControllerService(ControllerService service) {
		// A null service is ignored; otherwise its d-pad service is switched with argument 0.
		if (null != service) {
			service.getDpadService().startDpadMode(0);
		}
	}

	@Override
	public void onRecomdService(BrisatoRecomdService service) {
		
	}

	@Override
	public boolean onKeyEvent(android.view.KeyEvent keyEvent) {
		// The back key closes the page and is reported as handled, while handleBack itself always
		// returns false.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mActivity.finish();
			return true;
		}
		return false;
	}
	

}
