package com.brisato.lib.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.File;

/**
 * Shows a push image: the png file of the intent extra "push_path". It closes on a controller key,
 * a touch, a click or a key. A push shown by the push service ("source" 1) with a "push_id" is then
 * reported to the recommendation service as handled; an image that cannot be read closes at once.
 */
public final class GuideImageView implements GuideView {
	private static final String TAG = "GuideImageView";
	private Activity mActivity;
	private ImageView mImageView = null;
	private Bitmap mBitmap = null;
	private BrisatoRecomdService mRecomdService;
	private boolean mfinished = false;

	public GuideImageView(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void show() {
		String path = mActivity.getIntent().getStringExtra("push_path");
		// Checked first: the host's decoder also answers a bitmap for a missing file.
		mBitmap = path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
		if (mBitmap == null) {
			Log.e(TAG, "push image " + path + " cannot be read, finish now");
			mfinished = true;
			mActivity.finish();
			return;
		}
		RelativeLayout rlMain = new RelativeLayout(mActivity);
		rlMain.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rlMain.setBackgroundColor(Color.parseColor("#AF000000"));

		RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsImg.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		mImageView = new ImageView(mActivity);
		mImageView.setLayoutParams(layoutParamsImg);
		mImageView.setImageBitmap(mBitmap);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		rlMain.addView(mImageView);
		mActivity.setContentView(rlMain);
	}

	private void close() {
		if (mActivity == null || mfinished) {
			return;
		}
		mfinished = true;
		int pushId = mActivity.getIntent().getIntExtra("push_id", -1);
		int source = mActivity.getIntent().getIntExtra("source", 0);
		if (mRecomdService != null && pushId >= 0 && source == 1) {
			mRecomdService.handlePushData(pushId, false);
		}
		mActivity.finish();
	}

	@Override
	public void release() {
		if (null != mBitmap) {
			if (null != mImageView) {
				mImageView.setImageBitmap(null);
			}
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	public boolean onControllerKeyEvent(ControllerKeyEvent evt) {
		close();
		return false;
	}

	@Override
	public void onControllerService(ControllerService service) {

	}

	@Override
	public void onRecomdService(BrisatoRecomdService service) {
		mRecomdService = service;
	}

	@Override
	public boolean handleBack() {
		close();
		return false;
	}

	@Override
	public boolean onKeyEvent(KeyEvent keyEvent) {
		close();
		return false;
	}
}
