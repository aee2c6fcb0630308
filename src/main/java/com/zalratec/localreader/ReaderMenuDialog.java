/*
 * Runs the reader's full-screen transparent menu dialog with a top bar, a bottom bar and a
 * settings toolbar, all forwarding clicks, seek and radio changes to the owning
 * LocalBookReaderActivity. show() first hides every bar, then 200 ms later refreshes the bookmark
 * icon and slides the top and bottom bars in; showToolbar swaps the bottom bar for the toolbar.
 * hide() animates away any visible bars, and the end of the top bar's hide animation calls
 * dismiss, which closes the dialog 100 ms later. release closes immediately and unbinds the three
 * click helpers.
 */
package com.zalratec.localreader;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.activity.readview.PluginDownloadHelper;
import com.zalratec.activity.readview.ReadViewClickHelper;
import com.zalratec.activity.readview.RotationSettingHelper;
import com.zalratec.dialog.BaseDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.view.IRadioGroup;

public class ReaderMenuDialog extends BaseDialog{
	/**
	 * Receives the bars' clicks, the brightness seek bar changes, the read-mode radio changes and
	 * the back key.
	 */
	LocalBookReaderActivity activity;
	View topBar;
	View bottomBar;
	View toolBar;
	private ImageView bookmarkIcon;
	private Animation showAnimation;
	private Animation hideAnimation;
	private Animation fadeOutAnimation;
	private Animation slideUpAnimation;
	private ReadViewClickHelper autoRefreshHelper;
	private PluginDownloadHelper autoSpeakHelper;
	private RotationSettingHelper rotationHelper;
	private TextView systemBrightnessButton = null;

	public ReaderMenuDialog(LocalBookReaderActivity activity) {
		super(activity, R.style.CustomDialog);
		this.activity = activity;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires window features to be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.localbook_dialog_content_bar);
		initAnimations();
		initBars();

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Fills the screen with no dimming and a transparent background, so the page behind stays
		// visible and taps outside the bars reach dialog_bars.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		lp.dimAmount = 0.0f;
		onWindowAttributesChanged(lp);
		dialogWindow.setBackgroundDrawableResource(R.color.transparent);
	}

	public void show() {
		super.show();
		// All three bars start hidden, so the delayed slide-ins begin from an empty screen.
		topBar.setVisibility(View.GONE);
		hideBars();

		// After 200 ms the bookmark icon is refreshed from the activity and both bars are shown
		// with their animations.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				bookmarkIcon.setImageResource(activity.findCurrentBookmark()!=null?R.drawable.ic_bookmarked:R.drawable.ic_bookmark);
				topBar.startAnimation(showAnimation);//顶部栏滑入
				topBar.setVisibility(View.VISIBLE);

				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.startAnimation(slideUpAnimation);//底部栏滑入
			}
		}, 200L);
	}

	public void hide() {
		// Each bar is animated only if it is still visible; the dialog closes only through the top
		// bar's hide animation, so it stays open if that bar is already gone.
		if ((this.bottomBar != null) && (this.bottomBar.getVisibility() != View.GONE)) {
			this.bottomBar.setVisibility(View.GONE);
			this.bottomBar.startAnimation(this.fadeOutAnimation);
		}
		if ((this.toolBar != null) && (this.toolBar.getVisibility() != View.GONE)) {
			this.toolBar.setVisibility(View.GONE);
			this.toolBar.startAnimation(this.fadeOutAnimation);
		}
		if ((this.topBar != null) && (this.topBar.getVisibility() != View.GONE)) {
			this.topBar.setVisibility(View.GONE);
			this.topBar.startAnimation(this.hideAnimation);
		}
	}

	private void initBars() {
		//初始化底部的栏
		this.bottomBar = findViewById(R.id.layout_bottom_actionbar);
		bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
		bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
		
		bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
		bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
		
		ImageView floatModeIcon = (ImageView)bottomBar.findViewById(R.id.float_mode_icon);
		floatModeIcon.setOnClickListener(activity);
		floatModeIcon.setImageResource(ReadSetting.getInstance().isNightTheme() ? 
				R.drawable.content_float_mode_icon_night:R.drawable.content_float_mode_icon_day);
		
		bottomBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Consuming touches on the bar keeps them from reaching dialog_bars, whose click
				// would hide the menu.
				return true;//消费触摸事件
			}
		});

		//顶部起工具栏作用
		this.topBar = findViewById(R.id.layout_top_actionbar);
		this.bookmarkIcon = ((ImageView) findViewById(R.id.btn_bookmark));
		topBar.findViewById(R.id.btn_back_actionbar).setOnClickListener(activity);
		
		((TextView)topBar.findViewById(R.id.text_view_title_on_actionbar)).setText(activity.getBookName());
		bookmarkIcon.setOnClickListener(activity);
		
		topBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
			    return true;//消费触摸事件
			}
		});
		this.autoRefreshHelper = new ReadViewClickHelper();
		this.autoRefreshHelper.bind(findViewById(R.id.btn_auto_refresh), activity);
		this.autoSpeakHelper = new PluginDownloadHelper();
		this.autoSpeakHelper.bind(findViewById(R.id.btn_auto_speak), activity);
	
		//点击各栏以外的区域时隐藏
		findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isShowing()) {
					hide();
				}
			}
		});
		initToolbar();
	}

	/**
	 * Sets the icon from the argument, whereas updateBookmarkIcon asks the activity.
	 */
	public void setBookmarked(boolean isBookMarked) {
		this.bookmarkIcon.setImageResource(isBookMarked ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
	}

	private void initAnimations() {
		//初始化动画
		this.showAnimation = new TranslateAnimation(1, 0, 1, 0, 1, -1.1F, 1, 0);
		this.showAnimation.setDuration(300);
		this.hideAnimation = new TranslateAnimation(1, 0, 1, 0, 1, 0.0F, 1, -1.0F);
		this.hideAnimation.setDuration(300);
		this.hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Ending the top bar's slide-out is what closes the dialog.
				dismiss();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		// Slides a bar up from one of its own heights below its place; it is shared by the bottom
		// bar and the toolbar.
		this.slideUpAnimation = new TranslateAnimation(1, 0, 1, 0, 1, 1.0F, 1, 0);
		this.slideUpAnimation.setDuration(300);
		// One fade-out instance is shared by the bottom bar and the toolbar.
		this.fadeOutAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.fade_out);
	}


	public void release() {
		// Calls the base dismiss directly, so unlike dismiss() it closes at once.
		super.dismiss();
		if (this.rotationHelper != null)
			this.rotationHelper.unbind();
		if (this.autoRefreshHelper != null)
			this.autoRefreshHelper.unbind();
		if (this.autoSpeakHelper != null)
			this.autoSpeakHelper.unbind();
	}

	public void dismiss() {
		// Closing is delayed by 100 ms instead of happening immediately.
		new Handler().postDelayed(new Runnable() {
		  public void run() {
			  ReaderMenuDialog.super.dismiss();
		  }
		}, 100L);
	}

	private void initToolbar() {
		this.toolBar = findViewById(R.id.layout_content_toolbar);
		this.toolBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		findViewById(R.id.button_inc_font).setOnClickListener(activity);
		findViewById(R.id.button_dec_font).setOnClickListener(activity);
		findViewById(R.id.button_read_setting).setOnClickListener(activity);
		findViewById(R.id.button_custom_bg).setOnClickListener(activity);

		findViewById(R.id.button_dec_padding).setOnClickListener(activity);
		findViewById(R.id.button_inc_padding).setOnClickListener(activity);

		this.rotationHelper = new RotationSettingHelper();
		this.rotationHelper.bind(findViewById(R.id.button_rotation), activity);

		SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
		seekBar.setOnClickListener(activity);
		seekBar.setOnSeekBarChangeListener(activity);
		// The brightness bar ranges from 0 to 242 and starts at the stored setting.
		seekBar.setMax(242);
		seekBar.setProgress(ReadSetting.getInstance().getBrightness());

		this.systemBrightnessButton = ((TextView) findViewById(R.id.button_system_brightness));
		this.systemBrightnessButton.setOnClickListener(activity);
		// Selected state mirrors the stored system-brightness flag.
		this.systemBrightnessButton.setSelected(ReadSetting.getInstance().isUseSystemBrightness());
		int brightness = ReadSetting.getInstance().getBrightness();
		if (brightness >= 0) {
			seekBar.setProgress(brightness);
		}

		IRadioGroup readModeRadioGroup = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
		// Checks the radio button whose id is the id of the current color mode.
		readModeRadioGroup.check(ReadSetting.getInstance().getColorMode().id);
		readModeRadioGroup.setOnCheckedChangeListener(activity);
		readModeRadioGroup.setSameCheckedEnable(true);
	}

	private void hideBars() {
		this.bottomBar.setVisibility(View.GONE);
		this.toolBar.setVisibility(View.GONE);
	}

	public void showToolbar() {
		// Does nothing unless the dialog is showing; otherwise the toolbar replaces the bottom bar
		// and slides up.
		if (!isShowing())
			return;
		hideBars();
		this.toolBar.setVisibility(View.VISIBLE);
		this.toolBar.startAnimation(this.slideUpAnimation);
	}

	public void updateBookmarkIcon() {
		this.bookmarkIcon.setImageResource(activity.findCurrentBookmark()!=null ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is the back key, which goes to the activity when one is set; other keys use
		// the default handling.
		if ((this.activity != null) && (keyCode == 4)) {
			return this.activity.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}


}
