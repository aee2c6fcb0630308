/*
 * Base for the app's fragment activities. It reports resume and pause to QHStatAgent, and after
 * setContentView(int) it tries to tint the system bar, then fills fields marked @AutoFind with
 * their views. It also caches one Toast per message key, wraps activity launches and stat events,
 * and manages a single lazily created waiting dialog plus a confirm/cancel message dialog.
 * Subclasses get automatic view binding only when they set content through setContentView(int).
 */
package com.zalratec.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.R;
import com.zalratec.utils.SystemBarTintManager;
import com.zalratec.dialog.WarningDialog;
import com.utils.Utils;
import com.utils.log.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Tag used when logging reflection failures in autoFindView.
	 */
	private final String LOG_TAG = BaseFragmentActivity.class.getSimpleName();
	
	@Override
	protected void onResume() {
		super.onResume();
		QHStatAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		QHStatAgent.onPause(this);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Walks a fixed window hierarchy: the decor view's first child must be a LinearLayout
		// whose second child is a FrameLayout holding the content root. If the structure differs,
		// the cast or null access throws and the catch skips both fitsSystemWindows and the tint,
		// while autoFindView below still runs.
		final View decorView = getWindow().getDecorView();
		if (decorView != null && (decorView instanceof ViewGroup)) {
			try {
				ViewGroup vg = (ViewGroup) decorView;
				vg = (LinearLayout) vg.getChildAt(0);// LinearLayout
				vg = (FrameLayout) vg.getChildAt(1);// FrameLayout
				vg.getChildAt(0).setFitsSystemWindows(true);
				SystemBarTintManager.useSystemBar(this, R.color.orange);
			} catch (Exception e) {
			}
		}
		autoFindView();
	}

	/*
	 * auto find view for variables by annotation 
	 */
	public void autoFindView(){
		// getDeclaredFields returns only fields declared by the concrete subclass, so annotated
		// fields in an intermediate base class are not filled.
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields){
			if (field.isAnnotationPresent(AutoFind.class)){
				final AutoFind anno = field.getAnnotation(AutoFind.class);
				final int id = anno.id();
				// The annotation default of -1, and any other non-positive id, means the field is
				// left untouched.
				if (id > 0){
					field.setAccessible(true);
					try {
						// If the id is not in the current layout, findViewById yields null and the
						// field is set to null; a type mismatch between view and field throws and
						// is only logged.
						field.set(this, findViewById(id));
					} catch (Exception e) {
						Log.printException(LOG_TAG, e);
					}
				}
			}
		}
	}

	/* * * * * * * * * * * * * * * *
	 * Toast Manager
	 ** * * * * * * * * * * * * * * * */
	private HashMap<Object, Toast> mToasts = new HashMap<Object, Toast>();
	/*
	 * show Toast by resId
	 */
	public void showToast(final int resId){
		// Keys are the boxed resId here and the String in the other overload, so the two never
		// collide. Each distinct key keeps its Toast for the activity's lifetime, and repeated
		// calls re-show that same instance.
		Toast t = mToasts.get(resId);
		if (null == t){
			t = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
			mToasts.put(resId, t);
		}
		t.show();
	}

	/*
	 * show Toast by string msg
	 */
	public void showToast(final String msg){
		Toast t = mToasts.get(msg);
		if (null == t){
			t = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToasts.put(msg, t);
		}
		t.show();
	}

	/* * * * * * * * * * * * * * * *
	 * Activity Manager
	 ** * * * * * * * * * * * * * * * */
	//jump to an activity by a class
	protected void startActivity(final Class<?> cls){
		Utils.startActivity(this, cls);
	}

	//jump to an activity by an intent
	protected void startActivityWithIntent(Intent intent){
		Utils.startActivity(this, intent);
	}
    
    //统计
  	public void stat(String tag) {
  		QHStatAgent.onEvent(this, tag);
  	}
  	
    /* * * * * * * * * * * * * * * *
	 * Waiting Dialog
	 * * * * * * * * * * * * * * * */
	protected WaitingDialog mWaitingDialog;
	
	/**
	 * 显示等待对话框
	 */
	protected void showWaitingDialog() {
		showWaitingDialog(null);
	}
	
	/**
	 * 显示等待对话框
	 * @param txt 显示的文本
	 */
	protected void showWaitingDialog(String txt) {
		// Created once and reused, so a later call only changes the text; the no-argument overload
		// passes null as the message.
		if (mWaitingDialog == null) {
			mWaitingDialog = new WaitingDialog(this);
		}
		mWaitingDialog.setMessage(txt);
		mWaitingDialog.show();
	}
	
	protected void hideWaitingDialog(){
		// Acts on the dialog created by showWaitingDialog, so a show must come first for
		// mWaitingDialog to be non-null.
		mWaitingDialog.hide();
	}
	
	/*
	 * show Message Dialog, for show some message like app support
	 * */
	protected void showMessageDialog(int msgResId, View.OnClickListener l) {
		// A new dialog per call; the confirm button runs the caller's listener, and the cancel
		// button gets a null listener.
		final WarningDialog dialog = new WarningDialog(this);
		dialog.setTitle(getString(R.string.alert_title));
		dialog.setMessage(getString(msgResId));
		dialog.setFinishButton(R.string.confirm, l);
		dialog.setSecondButton(getString(R.string.cancel), null);
		dialog.show();
	}

	/* * * * * * * * * * * * * *
	 *   auto find view annotation
	 * * * * * * * * * * * * * */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface AutoFind {
		/**
		 * Default -1 marks the field as unbound, which autoFindView skips.
		 */
		public int id() default -1;
	}
}
