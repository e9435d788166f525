/*
 * Abstract splash layout that, in every constructor, sets a background and adds a centered logo
 * image from resource ids supplied by a subclass, then calls an optional hook with that logo.
 * Because all of this runs inside the superclass constructor, subclass overrides run before the
 * subclass's own fields are initialized, so they should not rely on those fields.
 */
package com.pelsavex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelsavex.Logger;

public abstract class SplashScreen extends RelativeLayout{
    Logger logger = Logger.getLogger(SplashScreen.class);
	public SplashScreen(Context context) {
		super(context);
		initialize(context);
	}
	
	public SplashScreen(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize(context);
	}
	
	public SplashScreen(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
	}
	
	private void initialize(Context context){
		logger.v("initialize");
		// Both resource-id methods are called here, before the subclass constructor body has run.
		setBackgroundResource(getBackgroundResId());
		
		ImageView imageLogo = new ImageView(getContext());
		imageLogo.setImageResource(getLogoResId());
		
		LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(imageLogo, lp);
		// Runs after the logo has been added, so an override can animate or reposition it.
		OnScreenCreated(context, imageLogo);
	}
	
	protected abstract int getBackgroundResId();
	protected abstract int getLogoResId();
	/**
	 * Empty by default; subclasses override it only when they need to act on the logo.
	 */
	protected void  OnScreenCreated(Context context, ImageView appLogo){}
}
