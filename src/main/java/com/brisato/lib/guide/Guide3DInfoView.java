/*
 * Shows one guide image from the app's assets twice, side by side, centered over a translucent
 * dark backdrop that fills the activity. show loads the bitmap, builds the layout and sets it as
 * the activity's content view. Any tap, key, controller key or back press then finishes the
 * activity, and release frees the bitmap. If the image cannot be loaded, show finishes the
 * activity at once and nothing is displayed. The mfinished flag, shared by all four finishing
 * paths, makes finish run at most once.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisato.lib.AppVersion;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

public final class Guide3DInfoView implements View.OnClickListener,GuideView{
	private static final String TAG = "Guide3DInfoView";
	private Activity mActivity;
	private ImageView mleftView = null;
	private ImageView mrightView = null;
	/**
	 * Set by whichever finishing path runs first, so later clicks or keys do not call finish a
	 * second time.
	 */
	private boolean mfinished = false;
	/**
	 * A single bitmap is shared by both image views, so release must detach it from both before
	 * recycling it.
	 */
	private Bitmap mGuideBitmap = null;

	// Loads "<name>_zh.png" or "<name>_en.png" from the assets depending on the language
	private static Bitmap loadGuideBitmap(Context context, String name){
		Bitmap bitmap = null;
		InputStream in = null;
		try{
			// A language code of 1 selects the _zh asset and any other value selects _en; for
			// brisato_guide that gives brisato_guide_zh.png or brisato_guide_en.png.
			int lang = AppVersion.getLanguage(context, true);
			StringBuilder assetImgName = new StringBuilder();
			assetImgName.append(name);
			assetImgName.append( (lang == 1) ? "_zh.png" : "_en.png");
			
			AssetManager assetMgr = context.getAssets();
			in = assetMgr.open(assetImgName.toString());
			bitmap = BitmapFactory.decodeStream(in);
		}catch (Exception e){
			e.printStackTrace();
		}
		finally	{
			if (null != in)		{
				try{
					in.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public Guide3DInfoView(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void show(){
		final LinearLayout llMain = new LinearLayout(mActivity);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout rlMain = new RelativeLayout(mActivity);
		rlMain.setLayoutParams(layoutParams);
		rlMain.setBackgroundColor(Color.parseColor("#AF000000"));
		
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		llMain.setLayoutParams(layoutParams1);
		mGuideBitmap = loadGuideBitmap(mActivity, "brisato_guide");
		// Without a guide image the activity ends here and setContentView is never reached.
		if(mGuideBitmap == null) {
			Log.e(TAG, "guide bitmap is null finish now");
			mActivity.finish();
			return;
		}		

		// Padding in pixels on the inner edges: 3 on the left copy's right side and 3 on the right
		// copy's left side, leaving 6 between the two images.
		int gap=3;
		
		mleftView = new ImageView(mActivity);
		// Width 0 with weight 1 on both children splits the row evenly, so each copy gets half of
		// it.
		LinearLayout.LayoutParams leftImgLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		leftImgLayoutParam.weight = 1;
		mleftView.setImageBitmap(mGuideBitmap);
		mleftView.setLayoutParams(leftImgLayoutParam);
		mleftView.setPadding(0,0,gap,0);
		mleftView.setOnClickListener(this);
		llMain.addView(mleftView);

		mrightView = new ImageView(mActivity);
		LinearLayout.LayoutParams rightImgLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		rightImgLayoutParam.weight = 1;
		mrightView.setImageBitmap(mGuideBitmap);
		mrightView.setLayoutParams(rightImgLayoutParam);
		mrightView.setPadding(gap, 0, 0, 0);
		mrightView.setOnClickListener(this);
		llMain.addView(mrightView);
		
		rlMain.addView(llMain);
		mActivity.setContentView(rlMain);

	}

	@Override
	public void release(){
		// The null check makes a repeated call, or a call after show failed to load the image, do
		// nothing.
		if (null != mGuideBitmap){
			if (null != mleftView) {
				// Clearing both views first keeps them from drawing a bitmap that has already been
				// recycled.
				mleftView.setImageBitmap(null);
			}
			if(null != mrightView){
				mrightView.setImageBitmap(null);
			}
			mGuideBitmap.recycle();
			mGuideBitmap = null;
		}
	}
	
	@Override
	public boolean onControllerKeyEvent(ControllerKeyEvent evt) {
		// Any controller key ends the guide, and the method returns false whether or not it
		// finished the activity.
		if (mActivity != null && !mfinished) {
			mfinished = true;
			mActivity.finish();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// A tap on either copy ends the guide the same way.
		if (mActivity != null && !mfinished) {
			mfinished = true;
			mActivity.finish();
		}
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
		// Any plain key event also ends the guide and returns false.
		if (mActivity != null && !mfinished) {
			mfinished = true;
			mActivity.finish();
		}
		return false;
	}

}
