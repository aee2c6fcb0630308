/*
 * Shows a full-screen error panel with an image, a message, a refresh button with a spinning icon
 * and a back button, all inflated from R.layout.view_error. Children are looked up once: in the
 * Activity constructor, or in onFinishInflate when the view comes from XML. show() adds the panel
 * to the activity's content once, below the action bar and, on API 19+, the status bar. A refresh
 * click locks the button, shows progress text and the spin, then calls the caller's listener. The
 * lock holds until the next show() or hide(), so each error cycle triggers the listener only once.
 */
package com.zalratec.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratec.R;
import com.utils.Utils;

/**
 * The layout's own text is kept in mText so that a refresh cycle can put it back after the
 * progress text replaces it.
 */
public class ErrorView extends LinearLayout {
	private ImageView mImageView;
	private TextView mTextView;
	private ImageView mRefreshImage;
	private Button mRefreshButton;
	private Button mBackButton;

	private Activity mActivity;
	private Context mContext;
	private String mText;
	private Handler mHandler;

	/**
	 * Set by a refresh click and cleared by the delayed reset in show() or by hide(); while set,
	 * further refresh clicks are ignored.
	 */
	private boolean mRefreshLock = false;
	/**
	 * Guards addContentView so the panel is attached to the activity only once, whatever the
	 * number of show() calls.
	 */
	private boolean mIsAdd = false;
	/**
	 * Chooses the button label in show(): refresh before any click in this cycle, refresh_again
	 * after one; hide() starts a new cycle.
	 */
	private boolean mIsFirstClick = true;

	private OnClickListener mRefreshOnClickListner;

	private Animation mRefreshAnimation;

	public ErrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * This constructor is needed for show(), which uses mActivity for the status bar height and
	 * for addContentView.
	 */
	public ErrorView(Activity context) {
		super(context);
		mActivity = context;
		mContext = context;
		findView();
	}

	public ErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Uses mContext, which the two-argument constructor sets, to inflate the children.
		findView();
	}

	protected void findView() {
		// With attachToRoot true, inflate returns this view itself, and findViewById searches the
		// inflated children.
		View vg = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_error, this, true);
		mImageView = (ImageView) vg.findViewById(R.id.imageview_error);
		mTextView = (TextView) vg.findViewById(R.id.textview_error);
		mRefreshImage = (ImageView) vg.findViewById(R.id.imageview_error_refresh);
		mRefreshButton = (Button) vg.findViewById(R.id.button_error_refresh);
		mBackButton = (Button) vg.findViewById(R.id.button_error_back);

		setView();
	}

	protected void setView() {
		// The cast assumes the layout's text is a plain String.
		mText = (String) mTextView.getText();
		mRefreshButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mRefreshLock) {
					mRefreshLock = true;
					// Progress text is the refresh string with a literal suffix appended.
					mTextView.setText(mContext.getString(R.string.refresh) + "中...");
					mRefreshImage.startAnimation(mRefreshAnimation);
					mRefreshImage.setVisibility(View.VISIBLE);
					mIsFirstClick = false;

					if (mRefreshOnClickListner != null)
						mRefreshOnClickListner.onClick(v);
				}
			}
		});

		// 设置恢复动画
		mHandler = new Handler();

		// One full turn about the icon's centre every 1000 ms.
		mRefreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRefreshAnimation.setDuration(1000);
		mRefreshAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restarting on each end gives a continuous spin that stops by itself once the
				// icon is GONE, because isShown() is then false.
				mRefreshImage.clearAnimation();
				if (mRefreshImage.isShown()) {
					mRefreshImage.startAnimation(mRefreshAnimation);
				}
			}
		});
	}

	public void show() {
		// For example, an action bar of 48 px and a status bar of 24 px give a top margin of 72
		// px.
		int acitonBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
		int staturBarHeight = 0;
		if (Build.VERSION.SDK_INT >= 19) {
			staturBarHeight = Utils.getStatusHeight(mActivity);
		}
		show(acitonBarHeight + staturBarHeight);
	}

	public void show(int tpMargin) {
		// This runs 200 ms later. It puts the message back, stops the spin and unlocks, so a
		// refresh cycle ends when the caller shows the panel again.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mTextView.setText(mText);
				mRefreshImage.clearAnimation();
				mRefreshImage.setVisibility(View.GONE);
				mRefreshLock = false;
			}
		}, 200);

		String s = mIsFirstClick ? mContext.getString(R.string.refresh) : mContext.getString(R.string.refresh_again);
		mRefreshButton.setText(s);

		if (!mIsAdd) {
			// The margin is applied only on the first add, so later calls with another margin do
			// not move the panel.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.topMargin = tpMargin;
			mActivity.addContentView(this, params);
			mIsAdd = true;
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		mIsFirstClick = true;
		mRefreshLock = false;
		setVisibility(View.GONE);
	}

	public void setImage(Drawable Drawable) {
		mImageView.setImageDrawable(Drawable);
	}

	public void setImage(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
	}

	public void setImage(int bitmapResId) {
		mImageView.setImageResource(bitmapResId);
	}

	/**
	 * The text always updates mText. It reaches the TextView now only if the panel is attached and
	 * visible; otherwise it appears at the next show().
	 */
	public void setText(String string) {
		mText = string;
		if (mIsAdd && isShown())
			mTextView.setText(mText);
	}

	public void setBackButtonVisibility(boolean visibale) {
		mBackButton.setVisibility(visibale ? VISIBLE : GONE);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		setRefreshButtonListener(l);
		setBackButtonLisntener(l);
	}

	public void setRefreshButtonListener(OnClickListener l) {
		// The listener is stored, not set on the button, because the button's own handler calls it
		// only after taking the lock.
		mRefreshOnClickListner = l;
	}

	public void setBackButtonLisntener(OnClickListener l) {
		mBackButton.setOnClickListener(l);
	}

}
