/*
 * Handles the auto-speak button. bind makes this object the button's click listener. A click
 * starts speaking when plugin 5001 exists; otherwise it asks to confirm a download, or reopens the
 * download when one is already under way. Downloads go through PluginManager with a listener whose
 * progress reports feed updateProgress. updateProgress fills a bottom-docked progress dialog and
 * dismisses it on failure or completion. unbind stops the listener and dismisses the dialog.
 */
package com.zalratec.activity.readview;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.control.PluginManager;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.CacheJob;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;

public class PluginDownloadHelper implements View.OnClickListener {
	
	private View 			view;
	private View exitView;
	private TextView progressText;
	private ProgressBar progressBar;
	private BaseReadViewActivity activity;
	
	private PluginManager.DownloadListener downloadListener = null;
	private DownloadingDialog 		dialog;
	/**
	 * Set to false by startDownload. Cancel, failure or completion set it back to true. onClick
	 * uses it to choose between the confirmation dialog and calling startDownload again.
	 */
	private boolean 			idle 		= true;
	private String 				progressTips;
	private ForegroundColorSpan progressColorSpan = null;
	
	public void bind(View view ,BaseReadViewActivity activity) {
		this.view = view;
		this.activity = activity;
		progressTips = activity.getResources().getString(
				R.string.more_setting_plugin_progress_tips_2);
		
		view.setOnClickListener(this);
		
		progressColorSpan = new ForegroundColorSpan(
							activity.getResources().getColor(R.color.gray));
	}
	
	public void unbind() {
		if( downloadListener != null )
			downloadListener.stop();
		
		if( dialog != null )
			dialog.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		// Checked before anything else, so unsupported devices only ever get a toast.
		if (!TaskUtils.isAbiSupported("armeabi")) {
			activity.showToast(R.string.cannt_speek_abi_not_support);
			return;
		}
		if( activity != null && isPluginReady() ) {
			activity.startAutoSpeak();
			activity.refreshView();
		} else if( !idle ) {
			startDownload();
		} else {
			showDownloadConfirm();
		}
	}
	
	private boolean isPluginReady() {
		return PluginManager.getInstance().isPluginExist(5001);
	}
	
	
	//===============================================================================================
	private void showDownloadConfirm() {
		if (activity != null) {
			// Without a network connection only a toast appears. Wi-Fi and mobile connections get
			// different messages, with characters 27 to 33 colored green or red.
			CacheJob.NetType state = NetworkUtils.getNetType();
			if (state == CacheJob.NetType.NONE) {
				activity.showToast(R.string.auto_speak_notice_net_err);
				return;
			}

			final WarningDialog dialog = new WarningDialog(activity);
			dialog.setTitle(activity.getString(R.string.alert_title));
			dialog.setTypeLocked(false);
			SpannableStringBuilder contentBuilder = null;
			if (state == CacheJob.NetType.WIFI) {
				contentBuilder = new SpannableStringBuilder(activity.getString(R.string.auto_speak_notice_wifi));
				contentBuilder.setSpan(new ForegroundColorSpan(activity
						.getResources().getColor(R.color.green)), 27, 33,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			} else {
				contentBuilder = new SpannableStringBuilder(activity.getString(R.string.auto_speak_notice_mob));
				contentBuilder.setSpan(new ForegroundColorSpan(activity
						.getResources().getColor(R.color.red)), 27, 33,
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			}
			dialog.setMessage(contentBuilder);
			dialog.setFinishButton(activity.getString(R.string.confirm),
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownload();
						}
					});
			dialog.setSecondButton(activity.getString(R.string.cancel), null);
			dialog.show();
		}
	}	
	
	/**
	 * When the system download manager is disabled, it asks the user to enable it and opens its
	 * settings. idle stays false, so the next click retries startDownload directly. Otherwise it
	 * starts the download and shows the dialog filled with the current progress.
	 */
	private void startDownload() {
		// start foreground download
		idle = false;
		if( downloadListener == null )
			downloadListener = new PluginDownloadCallback(5001);
		if (!DownloadManagerWrapper.isDownloadManagerEnable(activity)) {
			activity.showToast(R.string.more_setting_plugin_downloadmanager_enable);
			DownloadManagerWrapper.openDownloadManagerComponent(activity);
		} else {
			idle = false;
			PluginManager.getInstance().startDownload(5001, downloadListener );
			if (activity != null) {
				activity.refreshView();
				ensureDialog();
				// ensureDialog must come first, because the dialog constructor assigns
				// progressText and progressBar.
				updateProgress(PluginManager.getInstance().getProgressInfo(5001) );
				dialog.show();
			}
		}
	}	
	
	private void cancelDownload() {
		idle = true;
		PluginManager.getInstance().stopDownload(5001);
	}
	
	/**
	 * Handles four cases. Null progress shows the failure text and an empty bar. A curSize of -1
	 * means failure and toasts only if a download was active. curSize equal to totalSize means
	 * completion. Any other value renders the size text and a percentage. Failure and completion
	 * both dismiss the dialog and set idle.
	 */
	private void updateProgress( PluginManager.PluginDownloadProgressInfo progress) {
		if( progress == null ) {
			if (progressText != null)
				progressText.setText(activity.getString(R.string.more_setting_plugin_download_fail));
			if( progressBar != null )
				progressBar.setProgress(0);
			
		} else if( progress.curSize == -1L ) {
			if (!idle)
				activity.showToast(R.string.more_setting_plugin_download_fail);
			if( dialog != null && dialog.isShowing() )
				dialog.dismiss();
			idle = true;
			
		} else if( progress.curSize == progress.totalSize && activity != null ) {
			activity.showToast(R.string.more_setting_plugin_finish);
			if( dialog != null && dialog.isShowing() )
				dialog.dismiss();
			idle = true;
			
		} else {
			if (progressText != null) {
				SpannableStringBuilder builder = new SpannableStringBuilder(progressTips);
				builder.append(TaskUtils.formatSize(progress.curSize));
				int start = builder.length();
				builder.append("/");
				builder.append(TaskUtils.formatSize(progress.totalSize));
				builder.setSpan( progressColorSpan, start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				progressText.setText(builder);
			}
			if( progressBar != null ) {
				// The percentage uses float math. For example, 3,145,728 of 12,582,912 bytes gives
				// 25.
				progressBar.setProgress( (int)( progress.curSize * 100.0f / progress.totalSize) );
			}
		}
	}
	
	private void ensureDialog() {
		if( dialog == null )
			dialog = new DownloadingDialog(activity);
	}
	
	/**
	 * A full-width, undimmed dialog anchored at the bottom. Constructing it assigns the outer
	 * exitView, progressText and progressBar fields.
	 */
	private class DownloadingDialog extends Dialog {

		public DownloadingDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.layout_plugin_downloading);
			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.dimAmount = 0.0f;
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			onWindowAttributesChanged(lp);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.BottomPopupAnimation);
			
			exitView = findViewById( R.id.text_view_exit);
			progressText = (TextView) findViewById( R.id.text_view_downloading);
			progressBar = (ProgressBar) findViewById( R.id.progress_bar_downloading);
			
			// Cancels the download, which sets idle back to true, then closes the dialog.
			exitView.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( activity != null ) {
						cancelDownload();
						dialog.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * Forwards each progress report to updateProgress. It passes the helper's activity to the base
	 * listener, so it is created only after bind.
	 */
	private class PluginDownloadCallback extends PluginManager.DownloadListener {
		
		public PluginDownloadCallback(int pluginId) {
			super(activity, pluginId);
		}
		
	
		@Override
		public void onProgress(PluginManager.PluginDownloadProgressInfo progress) {
			updateProgress(progress);
		}
	
	}
}
