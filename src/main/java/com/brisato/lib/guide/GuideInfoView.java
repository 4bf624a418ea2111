/*
 * Shows one guide image from the app's assets, centered over a translucent dark backdrop that
 * fills the activity. show loads the bitmap, builds the layout and sets it as the content view. A
 * tap on the image, any key, any controller key or back then finishes the activity. If loading
 * fails, show finishes the activity immediately instead. release detaches the bitmap from the view
 * and recycles it.
 */
package com.brisato.lib.guide;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brisato.lib.AppVersion;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

public final class GuideInfoView implements GuideView{
	Activity mActivity;
	private ImageView mImageView = null;
	private boolean mfinished = false;
	private Bitmap mGuideBitmap = null;

	/**
	 * Wraps decoding so that an exception thrown by the decoder also produces null, just as an
	 * undecodable stream does.
	 */
	private static Bitmap decodeBitmap(InputStream in)
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = BitmapFactory.decodeStream(in);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	// Loads "<name>_zh.png" or "<name>_en.png" from the assets depending on the language
	private static Bitmap loadGuideBitmap(Context context, String name)
	{
		Bitmap bitmap = null;
		InputStream in = null;
		try{
			// A language code of 1 picks the _zh asset and every other value picks _en, for
			// example brisato_guide_en.png.
			int lang = AppVersion.getLanguage(context, true);
			StringBuilder assetImgName = new StringBuilder();
			assetImgName.append(name);
			assetImgName.append( (lang == 1) ? "_zh.png" : "_en.png");
			
			AssetManager assetMgr = context.getAssets();
					
			in = assetMgr.open(assetImgName.toString());
			bitmap = decodeBitmap(in);
		}catch (Exception e)
		{
			// Open or decode failures leave bitmap null, which show treats as a reason to finish
			// the activity.
			e.printStackTrace();
		}
		finally
		{
			if (null != in)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public GuideInfoView(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void show(){

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout rlMain = new RelativeLayout(mActivity);
		rlMain.setLayoutParams(layoutParams);
		rlMain.setBackgroundColor(Color.parseColor("#AF000000"));
		
		RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The image view wraps its content and is centered in the full-screen backdrop.
		layoutParamsImg.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		mImageView = new ImageView(mActivity);
		mImageView.setLayoutParams(layoutParamsImg);
		// FIT_XY stretches the image to whatever bounds the view receives, without keeping the
		// aspect ratio.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mGuideBitmap = loadGuideBitmap(mActivity, "brisato_guide");
		// On failure the activity ends before any content view is set.
		if(mGuideBitmap == null) {
			Log.e("GuideInfoView", "guide bitmap is null finish now");
			mActivity.finish();
			return;
		}
		mImageView.setImageBitmap(mGuideBitmap);
		// A tap on the image ends the activity.
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});

	
		rlMain.addView(mImageView);
		mActivity.setContentView(rlMain);
	}

	@Override
	public void release(){
		if (null != mGuideBitmap)
		{
			// The bitmap is detached from the view before it is recycled, and the null check makes
			// a second call do nothing.
			if (null != mImageView)
			{
				mImageView.setImageBitmap(null);
			}
			mGuideBitmap.recycle();
			mGuideBitmap = null;
		}
	}
	
	@Override
	public boolean onControllerKeyEvent(ControllerKeyEvent evt) {
		// Key, controller key and back handlers share the mfinished guard so finish runs once, and
		// each of them returns false.
		if (mActivity != null && !mfinished) {
			mfinished = true;
			mActivity.finish();
		}
		return false;
	}

	@Override
	public void onControllerService(ControllerService service) {
		
	}

	@Override
	public void onRecomdService(BrisatoRecomdService service) {
		
	}

	@Override
	public boolean handleBack() {
		if (mActivity != null && !mfinished) {
			mfinished = true;
			mActivity.finish();
		}
		return false;
	}

	@Override
	public boolean onKeyEvent(KeyEvent keyEvent) {
		if (mActivity != null && !mfinished) {
			mfinished = true;
			mActivity.finish();
		}
		return false;
	}

}
