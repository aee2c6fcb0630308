/*
 * Drives a button that starts auto speak on the reading activity, first downloading the speech
 * plugin 5001 through PluginManager when it is not ready. A click checks the device ABI, then
 * starts speaking, resumes a download already begun, or shows a network-aware confirmation dialog
 * whose confirm button starts the download. Progress comes back through a listener subclass and is
 * shown in a bottom dialog with a tips line, a progress bar and an exit control. The mIsStop flag
 * records whether a download is running, deciding both whether errors are toasted and whether the
 * next click asks again. release stops the listener and dismisses the dialog.
 */
package com.zalratec.activity.readview;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.control.DownloadManagerWrapper;
import com.zalratec.control.PluginManager;
import com.zalratec.modal.CacheJob;
import com.zalratec.dialog.WarningDialog;
import com.utils.NetworkUtils;
import com.utils.Utils;

public class SpeakExtends implements View.OnClickListener {
	
	private View mAutoSpeak;
	private BaseReadViewActivity mReadActivity;
	
	/**
	 * Created on the first download and reused afterwards, so progress callbacks keep going to one
	 * listener.
	 */
	private PluginManager.DownloadListener mPluginDownloadListener = null;

	// 插件相关
	private TextView mDownloadTips;
	private ProgressBar mDownloadProgress;
	private View mDownloadExit;
	private DownloadDialog mDownload;
	private String mPluginProgressTips2;
	/**
	 * True while no download is running; it starts true so the first click asks before
	 * downloading.
	 */
	private boolean mIsStop = true;
	/**
	 * Built once in init and reused for the size part of every progress line.
	 */
	private ForegroundColorSpan mSpan = null;

	public void init(View autoSpeak, BaseReadViewActivity activity) {
		mAutoSpeak = autoSpeak;
		mReadActivity = activity;
		
		mPluginProgressTips2 = activity.getResources().getString(
				R.string.more_setting_plugin_progress_tips_2);
		mAutoSpeak.setOnClickListener(this);
		mSpan = new ForegroundColorSpan(activity.getResources().getColor(R.color.gray));
	}
	
	public void release() {
		if (mPluginDownloadListener != null) {
			mPluginDownloadListener.stop();
		}

		if (mDownload != null) {
			mDownload.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Speech is refused when the device does not support the armeabi ABI, before the plugin is
		// checked.
		if (!Utils.isSupportAbi("armeabi")) {
			mReadActivity.showToast(R.string.cannt_speek_abi_not_support);
			return;
		}

		if (mReadActivity != null && isAutoSpeakPluginReady()) {
			mReadActivity.startAutoSpeak();
			mReadActivity.refreshView();
		} else {
			// A download was started and neither stopped nor finished, so go straight back to it
			// without asking again.
			if (!mIsStop) {
				downloadPlugin();
			} else {
				showNotice();
			}
		}
	}
	
	/**
	 * 语音朗读插件是否准备好
	 */
	private boolean isAutoSpeakPluginReady() {
		return PluginManager.getInstance().isPluginReady(5001);
	}
	
	/**
	 * 提示下载语音朗读插件
	 */
	private void showNotice() {
		if (mReadActivity != null) {
			CacheJob.NetType type = NetworkUtils.getNetType();
			// With no network a toast replaces the dialog; otherwise characters 27 to 33 of the
			// message are coloured green on Wi-Fi and red on mobile data.
			if (type == CacheJob.NetType.NONE) {
				mReadActivity.showToast(R.string.auto_speak_notice_net_err);
			} else {
				WarningDialog dialog = new WarningDialog(mReadActivity);
				dialog.setTitle(mReadActivity.getString(R.string.alert_title));
				SpannableStringBuilder ssb = null;
				if (type == CacheJob.NetType.WIFI) {
					ssb = new SpannableStringBuilder(
							mReadActivity
									.getString(R.string.auto_speak_notice_wifi));
					ssb.setSpan(new ForegroundColorSpan(mReadActivity
							.getResources().getColor(R.color.green)), 27,
							33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				} else {
					ssb = new SpannableStringBuilder(mReadActivity
							.getString(R.string.auto_speak_notice_mob));
					ssb.setSpan(new ForegroundColorSpan(mReadActivity
							.getResources().getColor(R.color.red)), 27,
							33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				dialog.setMessage(ssb);

				dialog.setFinishButton(
						mReadActivity.getString(R.string.confirm),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadPlugin();
							}
						});
				dialog.setSecondButton(
						mReadActivity.getString(R.string.cancel), null);
				dialog.show();
			}
		}
	}

	/**
	 * 下载插件
	 */
	private void downloadPlugin() {
		// Marked running before the DownloadManager check, so even when that component is disabled
		// the next click goes straight to downloadPlugin again.
		mIsStop = false;
		if (mPluginDownloadListener == null) {
			mPluginDownloadListener = new SpeakPluginDownloadListener(5001);
		}
		if (!DownloadManagerWrapper.isDownloadManagerEnable(mReadActivity)) {
			mReadActivity
					.showToast(R.string.more_setting_plugin_downloadmanager_enable);
			DownloadManagerWrapper.openDownloadManagerComponent(mReadActivity);
		} else {
			mIsStop = false;
			PluginManager.getInstance().startDownload(
					5001, mPluginDownloadListener);
			if (mReadActivity != null) {
				mReadActivity.refreshView();
				// The dialog is created on first use and kept; the current progress is applied
				// before show so it opens with fresh values.
				initDownloadView();
				PluginManager.PluginDownloadProgressInfo progressInfo = PluginManager
						.getInstance().getProgressInfo(5001);
				setProgress(progressInfo);
				mDownload.show();
			}
		}
	}

	private void stopDownload() {
		// Setting the flag first means a later curSize of -1 only closes the dialog, without the
		// failure toast.
		mIsStop = true;
		PluginManager.getInstance().stopDownload(5001);
	}

	private void setProgress(final PluginManager.PluginDownloadProgressInfo progressInfo) {
		// Null info shows the failure tip and an empty bar but leaves the dialog open.
		if (progressInfo == null) {
			if (mDownloadTips != null) {
				mDownloadTips.setText(mReadActivity
						.getString(R.string.more_setting_plugin_download_fail));
			}
			if (mDownloadProgress != null) {
				mDownloadProgress.setProgress(0);
			}
		} else {
			// A curSize of -1 is handled as failure: toast only while running, close the dialog,
			// and mark the download stopped.
			if (progressInfo.curSize == -1) {
				if (!mIsStop) {
					mReadActivity
							.showToast(R.string.more_setting_plugin_download_fail);
				}
				if (mDownload != null && mDownload.isShowing()) {
					mDownload.dismiss();
				}
				mIsStop = true;
			} else if (progressInfo.curSize == progressInfo.totalSize
					&& mReadActivity != null) {
				// Reached when curSize equals totalSize: the download counts as finished, the
				// dialog closes and the flag resets.
				mReadActivity
						.showToast(R.string.more_setting_plugin_finish);
				if (mDownload != null && mDownload.isShowing()) {
					mDownload.dismiss();
				}
				mIsStop = true;
			} else {
				if (mDownloadTips != null) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							mPluginProgressTips2);
					ssb.append(Utils.getReadableSize(progressInfo.curSize));
					// st is taken after the current size, so only the slash and total are grayed;
					// if the sizes render as 512K and 2M, the tips are followed by 512K and then a
					// gray /2M.
					int st = ssb.length();
					ssb.append("/");
					ssb.append(Utils.getReadableSize(progressInfo.totalSize));
					ssb.setSpan(mSpan, st, ssb.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					mDownloadTips.setText(ssb);
				}
				if (mDownloadProgress != null) {
					// The percent comes from a float ratio and is truncated: 1536 of 4096 bytes
					// gives 37.5, shown as 37.
					mDownloadProgress
							.setProgress((int) (progressInfo.curSize * 100.0f / progressInfo.totalSize));
				}
			}
		}
	}

	/**
	 * 初始化下载插件的View
	 */
	private void initDownloadView() {
		if (mDownload == null) {
			// One dialog per instance, reused across downloads so the tips and progress fields
			// stay bound to the same views.
			mDownload = new DownloadDialog(mReadActivity);
		}
	}

	private class DownloadDialog extends Dialog {

		public DownloadDialog(Context context) {
			super(context);
			// The no-title feature has to be requested before setContentView, as Android requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.layout_plugin_downloading);

			Window window = getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			// A full-width panel pinned to the bottom with no background dim, so the page stays
			// visible above it.
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.dimAmount = 0.0f;
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			onWindowAttributesChanged(params);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.BottomPopupAnimation);
			
			// These assign the outer class's view fields that setProgress updates; until the
			// dialog exists they are null and setProgress skips them.
			mDownloadExit = findViewById(R.id.text_view_exit);
			mDownloadTips = (TextView) findViewById(R.id.text_view_downloading);
			mDownloadProgress = (ProgressBar) findViewById(R.id.progress_bar_downloading);

			mDownloadExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mReadActivity != null) {
						// Exit stops the download, which marks it stopped, and hides the dialog; a
						// later download shows the dialog again.
						stopDownload();
						mDownload.dismiss();
					}
				}
			});

		}
	}

	private class SpeakPluginDownloadListener extends PluginManager.DownloadListener {

		public SpeakPluginDownloadListener(int pluginId) {
			// Passes the activity held at construction; downloadPlugin creates this listener only
			// after init has set it.
			super(SpeakExtends.this.mReadActivity, pluginId);
		}

		@Override
		public void onProgress(PluginManager.PluginDownloadProgressInfo progressInfo) {
			// Each callback updates the dialog through the same setProgress used when the dialog
			// opens.
			setProgress(progressInfo);
		}
	}
}
