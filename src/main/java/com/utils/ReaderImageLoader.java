/*
 * A lazily created singleton that passes an image URI to Universal Image Loader when on Wi-Fi or
 * when AppConfig does not limit pictures to Wi-Fi. Otherwise it shows the default placeholder
 * drawable and loads nothing.
 */
package com.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalratec.R;
import com.utils.config.AppConfig;

public class ReaderImageLoader {
	private static ReaderImageLoader mInstance;
	
	private ReaderImageLoader(){
		
	}
	
	public static ReaderImageLoader getInstance(){
		if(mInstance == null){
			mInstance = new ReaderImageLoader();
		}
		return mInstance;
	}
	
	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options){
		if(NetUtils.isWifiEnable() || !AppConfig.showPicOnlyInWifi){
			ImageLoader.getInstance().displayImage(uri, imageView, options);
		}
		else{
			imageView.setImageResource(R.drawable.default_no_pic);
		}
	}
}
