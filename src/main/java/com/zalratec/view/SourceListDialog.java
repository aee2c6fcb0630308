/*
 * Shows, in a dialog anchored to the bottom, the other sites that carry the current chapter, and
 * lets the user pick one. show(bid, chapter) records the book and chapter, builds a request URL,
 * and fetches and parses the site list in the background behind a waiting dialog before filling
 * the list. Repeating the call for the same book and chapter index while a list is held skips the
 * fetch. Tapping a row makes it current, reports it to the listener with the chapter index and
 * closes the dialog. Closing cancels any pending fetch.
 */
package com.zalratec.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;
import com.zalratec.activity.WaitingDialog;
import com.zalratec.control.ComDataGetter;
import com.zalratec.modal.Book;
import com.utils.config.UrlConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceListDialog extends Dialog implements android.view.View.OnClickListener {

	/**
	 * One candidate site for a chapter, built from an entry of the sites array.
	 */
	public static class ChapterSourceSiteInfo {

		private String mCid;
		private String mCidx;
		private String mUrl;
		private String mSite;
		private String mTitle;

		/**
		 * Parameter order is cid, cidx, site, title, url, which differs from the field order;
		 * parse passes the JSON values in this same order.
		 */
		public ChapterSourceSiteInfo(String cid, String cidx, String site, String title, String url) {
			mCid = cid;
			mCidx = cidx;
			mUrl = url;
			mSite = site;
			mTitle = title;
		}

		private boolean isStringValid(String str) {
			return !(str == null || str.length() == 0);
		}

		/**
		 * An entry counts only if all five fields are non-null and non-empty; parse drops the
		 * rest.
		 */
		public boolean isValid() {
			final boolean valid = isStringValid(mCid)
					&& isStringValid(mCidx)
					&& isStringValid(mUrl)
					&& isStringValid(mSite)
					&& isStringValid(mTitle);
			return valid;
		}

		public String getCid() {
			return mCid;
		}

		public String getCidx() {
			return mCidx;
		}

		public String getUrl() {
			return mUrl;
		}

		public String getSite() {
			return mSite;
		}

		public String getTitle() {
			return mTitle;
		}

		@Override
		public String toString() {
			return "mCid:" + mCid + ",mCidx:" + mCidx + ",mUrl:" + mUrl
					+ ",mSite:" + mSite + ",mTitle:" + mTitle;
		}
	}

	public interface OnChapterSourceChangedListener {

		public void onChapterSourceChanged(String chapterIdx, ChapterSourceSiteInfo chapterSourceInfo);
	}

	private String mCurTitle = null;
	private String mCurBid = null;
	private String mCurSite = null;
	private String mCurIdx = null;
	private String mCurId = null;

	/**
	 * Null until a fetch succeeds with at least two sites, and reset to null on failure; the
	 * adapter reports zero rows while it is null.
	 */
	private ArrayList<ChapterSourceSiteInfo>			mSources = null;
	private BaseAdapter									mAdapter = null;
	private TextView									mSourceNumView = null;
	private TextView									mSourceLabelView = null;
	private ListView									mSourceListView = null;
	private Context										mContext;
	private WaitingDialog								mWaitingDialog = null;
	/**
	 * Handle of the running fetch, cancelled with interruption when the dialog is dismissed.
	 */
	private AsyncTask                                   mTask = null;

	private OnChapterSourceChangedListener              mChapterSourceChangedListener = null;
	private LayoutInflater								mInflater;
	/**
	 * The highlighted row: set to the first fetched site, then to whatever the user picks. getView
	 * compares by site name, so every row with that site name is highlighted.
	 */
	private ChapterSourceSiteInfo mCurrentChapterSourceSiteInfo = null;

	public SourceListDialog(final Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_change_source);

		mWaitingDialog = new WaitingDialog(context, R.style.WaitingDialogTheme);

		mSourceNumView = (TextView) findViewById(R.id.textview_source_num);
		mSourceLabelView = (TextView) findViewById(R.id.textview_source_lable);
		mSourceNumView.setTextColor(mContext.getResources().getColor(R.color.text_brown));
		mSourceLabelView.setTextColor(mContext.getResources().getColor(R.color.text_brown));

		mSourceListView = (ListView) findViewById(R.id.change_source_list);

		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final ChapterSourceSiteInfo info = getItem(position);
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.listview_item_changesource, parent, false);
					// The listener is attached once per inflated view. Because the row's id is
					// reset to its position on every bind, recycled rows still report the right
					// index to onClick.
					convertView.setOnClickListener(SourceListDialog.this);
					ViewHolder holder = new ViewHolder();
					holder.mLeft = (TextView) convertView.findViewById(R.id.textview_left);
					holder.mMiddle = (TextView) convertView.findViewById(R.id.textview_middle);
					holder.mRight = (TextView) convertView.findViewById(R.id.textview_right);
					convertView.setTag(holder);
				}

				final ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.mLeft.setText(info.mSite);
				holder.mMiddle.setText("");
				holder.mRight.setText(info.mTitle);

				// Relies on mCurrentChapterSourceSiteInfo being non-null, which holds whenever
				// mSources has rows, since success sets both together.
				if(mCurrentChapterSourceSiteInfo.getSite().equals(info.getSite())){
					holder.mLeft.setTextColor(mContext.getResources().getColor(R.color.orange));
					holder.mMiddle.setTextColor(mContext.getResources().getColor(R.color.orange));
					holder.mRight.setTextColor(mContext.getResources().getColor(R.color.orange));
				}else{
					holder.mLeft.setTextColor(mContext.getResources().getColor(R.color.text_brown));
					holder.mMiddle.setTextColor(mContext.getResources().getColor(R.color.text_brown));
					holder.mRight.setTextColor(mContext.getResources().getColor(R.color.text_brown));
				}
				convertView.setId(position);

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public ChapterSourceSiteInfo getItem(int position) {
				return mSources.get(position);
			}

			@Override
			public int getCount() {
				return mSources == null ? 0 : mSources.size();
			}

		};
		mSourceListView.setAdapter(mAdapter);

		Window window = getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		// Full width and content height, pinned to the bottom, with a slide-in window animation
		// and no window background.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		onWindowAttributesChanged(lp);
		window.setBackgroundDrawable(null);
		window.setWindowAnimations(R.style.BottomPopupAnimation);
	}

	public void setOnChapterSourceChangedListener(OnChapterSourceChangedListener l) {
		mChapterSourceChangedListener = l;
	}

	/**
	 * Fills the CHANGE_SOURCE_URL template in the napp namespace with book id, encoded chapter
	 * title, chapter index, chapter id and source host, in that order.
	 */
	public String getUrl() {
		final String templateKey = "CHANGE_SOURCE_URL";
		final String namespaceKey = "napp";
		final String bid = mCurBid;
		final String cname = mCurTitle;
		final String cidx = mCurIdx;
		final String cid = mCurId;
		final String site = mCurSite;
		return UrlConfigManager.getInstance().getFormatUrl(templateKey, namespaceKey, bid, cname, cidx, cid, site);
	}

	public void show(String bid, final Book.ChapterMeta cm) {
		if (bid == null || cm == null) {
			return;
		}

		// Computed before the fields below are overwritten, because it compares the stored book id
		// and chapter index with the new ones. Moving it lower would make every call look like a
		// repeat.
		boolean noNeedPullSource = !TextUtils.isEmpty(mCurBid) && mCurBid.equals(bid)
									&& !TextUtils.isEmpty(mCurIdx) && mCurIdx.equals(cm.cidx)
									&& mSources != null;

		mCurBid = bid;
		mCurIdx = cm.cidx;
		mCurId = cm.id;
		// If the chapter URL cannot be parsed, the host stays an empty string rather than null.
		mCurSite = "";

		try {
			mCurSite = new URL(cm.url).getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		mCurTitle = "";
		try {
			// The title is URL-encoded as UTF-8 before it enters the template, so a space becomes
			// a plus sign. If encoding fails, the title stays empty.
			mCurTitle = URLEncoder.encode(cm.title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if(noNeedPullSource) {
			show();
			return;
		}

		final String requestUrl = getUrl();
		ComDataGetter.InerCallback<ArrayList<ChapterSourceSiteInfo>> callback = new ComDataGetter.InerCallback<ArrayList<ChapterSourceSiteInfo>>() {
			@Override
			public void failure(String err) {
				mWaitingDialog.hide();
				mSources = null;
				mAdapter.notifyDataSetChanged();
				mSourceNumView.setText("没有其它源");
				ComDataGetter.getInstance().remove(requestUrl);
				SourceListDialog.this.show();
			}

			@Override
			public void success(ArrayList<ChapterSourceSiteInfo> data) {
				// A null list, or one with a single site or none, is handled as failure. The
				// dialog still opens, with an empty list and a message saying there are no other
				// sources.
				if (data == null || data.size() <= 1) {
					failure(null);
				} else {
					mSources = data;
					// The first site returned becomes the highlighted one.
					mCurrentChapterSourceSiteInfo = mSources.get(0);
					mAdapter.notifyDataSetChanged();
					mSourceNumView.setText("共" + data.size() + "个源");
					mWaitingDialog.hide();
					SourceListDialog.this.show();
				}
			}

			@Override
			public ArrayList<ChapterSourceSiteInfo> parse(String data) {
				// Requires errno to be the string 0 and a data object holding a non-empty sites
				// array; otherwise, or on any exception, it returns null. Entries that are not
				// objects or fail isValid are skipped, so the result can be shorter than the
				// array, or even empty.
				try {
					JSONObject o = new JSONObject(data);

					String errno = o.optString("errno");
					if (!errno.equals("0"))
						return null;

					// 返回包含sites
					JSONObject d = o.optJSONObject("data");
					if (d == null)
						return null;

					JSONArray as = d.optJSONArray("sites");

					if (as == null || as.length() == 0)
						return null;

					int L = as.length();
					ArrayList<ChapterSourceSiteInfo> sites = new ArrayList<ChapterSourceSiteInfo>(as.length());
					for (int i = 0; i < L; ++i) {
						o = as.optJSONObject(i);
						if (o == null)
							continue;
						final ChapterSourceSiteInfo info = new ChapterSourceSiteInfo(
								o.optString("cid"),
								o.optString("cidx"),
								o.optString("site"),
								o.optString("title"),
								o.optString("url"));
						if (info.isValid()) {
							sites.add(info);
						}
					}

					return sites;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		};

		mWaitingDialog.show();
        mTask = ComDataGetter.getInstance().asyncGet(requestUrl, callback, 300);
	}

	@Override
	public void show() {
		// Refuses to show without a context, or when the context is an Activity that is finishing,
		// since adding a window for such an Activity can fail. Both fetch callbacks show the
		// dialog through this method, so a late result does not open it over a closing screen.
		if (mContext == null) {
			return;
		}

		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return;
		}

		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
        if(mTask != null)
            mTask.cancel(true);
    }

	@Override
	public void onClick(View v) {
		int pos = v.getId();

		// The view id is the position set in getView; ids outside the current list are ignored.
		if (pos >= mSources.size() || pos < 0) {
			return;
		}
		mCurrentChapterSourceSiteInfo = mSources.get(pos);
		if(mChapterSourceChangedListener != null){
			mChapterSourceChangedListener.onChapterSourceChanged(mCurIdx, mSources.get(pos));
		}
		dismiss();
	}

	/**
	 * Sets the same field as setOnChapterSourceChangedListener, so whichever is called last wins.
	 */
	public void setOnSourceChangeListener(OnChapterSourceChangedListener l) {
		mChapterSourceChangedListener = l;
	}
	
	class ViewHolder{
		TextView mLeft;
		TextView mMiddle;
		TextView mRight;
	}
}
