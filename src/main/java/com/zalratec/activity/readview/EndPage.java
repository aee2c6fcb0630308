/*
 * Shows the end-of-book page inside a reading view: it offers other sites carrying the book and
 * suggested books. After inflation it wires its child views. loadBook(chapterIndex) sets
 * navigation click handlers and starts two cached asynchronous fetches. Each fetch callback stores
 * its result in a field and calls a show method, which builds an adapter the first time and later
 * only refreshes it. Suggestions page three at a time through suggestOffset, which the change
 * button advances and the adapter wraps back to zero. cancelTasks stops whichever fetch is still
 * pending.
 */
package com.zalratec.activity.readview;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.Global;
import com.zalratec.activity.BookIntroPage;
import com.zalratec.activity.MainActivity;
import com.zalratec.activity.WapContentActivity;
import com.zalratec.activity.WebViewActivity;
import com.zalratec.control.CachedFetcher;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.SuggestBooks;
import com.zalratec.util.ImageOptions;
import com.zalratec.view.ChangeSourceDialog.SiteSource;
import com.zalratec.view.ChangeSourceDialog.SourceListener;
import com.zalratec.widget.ExpandableListView;
import com.zalratec.widget.FixedListView;
import com.utils.ImageLoader;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndPage extends LinearLayout{
	
	private static final String TAG = EndPage.class.getSimpleName();
	
	private View 			communityButton;
	private View 			bookshelfButton;
	private View 			otherSourceLayout;
	ExpandableListView 		otherSourceList;
	TextView expandCollapseView;
	private View			suggestLayout;
	FixedListView suggestBookList;
	private View			changeSuggestButton;
	
	
	private SourceListener 	sourceChangedListener;
	
	/**
	 * Created by loadBook and filled by the suggestion fetch callback. The change button, the
	 * adapter and the item click handler all read it.
	 */
	private SuggestBooks 	suggestBooks 	= null;
   	/**
   	 * Index of the first of the three visible suggestions. Each change click adds 3, and getCount
   	 * resets it to 0 once it reaches the size. For example, with 7 books the offsets go 0, 3, 6
   	 * and then back to 0.
   	 */
   	private int 			suggestOffset 	= 0;
   	/**
   	 * True once the source adapter exists, so a later request only refreshes it instead of
   	 * fetching again. It is cleared when the user switches source, so the next loadBook fetches a
   	 * fresh list.
   	 */
   	private boolean 		otherSourcesShown = false;
   	/**
   	 * Handle of the pending sources fetch, kept for cancelTasks. Both fetch callbacks set it back
   	 * to null.
   	 */
   	private AsyncTask		sourceTask 		= null; 
   	
   	private BaseAdapter 	otherSourceAdapter = null;
   	private ArrayList<SiteSource> otherSources = null;
   	/**
   	 * Site book id of the source being read, re-read on each showOtherSources. The row whose
   	 * source id matches is drawn in orange, and clicking that row does nothing.
   	 */
   	private String 			currentSiteBookId = "";
   	
   	/**
   	 * Set once suggestions are displayed. After that, requestSuggestBooks returns without
   	 * fetching, so suggestions load at most once per view.
   	 */
   	private boolean 		suggestLoaded 	= false;
   	private AsyncTask 		suggestTask 	= null; 
   	private BaseAdapter 	suggestAdapter 	= null;

	public EndPage(Context context) {
		super(context);
	}
	
	public EndPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public EndPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Child views exist only after inflation, so lookups and listeners are wired here. loadBook
	 * depends on this having run.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViews();
	}
	
	public void setOnChapterSourceChangedListener(SourceListener listener) {
		sourceChangedListener = listener;
	}
	
	/**
	 * Passes each task handle to TaskUtils.cancelTask. A handle is null once its fetch has
	 * finished or failed.
	 */
	public void cancelTasks() {
		TaskUtils.cancelTask(suggestTask);
		TaskUtils.cancelTask(sourceTask);
	}
	
	void findViews() {
		communityButton = findViewById(R.id.btn_community);
		bookshelfButton = findViewById(R.id.btn_bookshelf);
		
		otherSourceLayout = findViewById(R.id.layout_other_src);
		otherSourceList = (ExpandableListView) findViewById(R.id.listview_other_src);
		expandCollapseView = (TextView) findViewById(R.id.expand_collapse_view);
		otherSourceList.setOnStateChangeListener( new ExpandableListView.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean isExpand) {
            	if( isExpand )
    				expandCollapseView.setText(getContext().getString(R.string.end_page_other_src_more));
    			else
    				expandCollapseView.setText(getContext().getString(R.string.end_page_other_src_close));
            }
        });
		
		suggestLayout = findViewById(R.id.layout_suggest);
		suggestBookList = (FixedListView) findViewById(R.id.layout_suggest_books);
		changeSuggestButton = findViewById(R.id.button_change_suggest);
		// Advances to the next three suggestions and refreshes the adapter. The adapter's getCount
		// wraps the offset to zero when it passes the end.
		changeSuggestButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				if( suggestBooks != null && (suggestBooks.getSize() != 0)
						&& suggestAdapter != null) {
					
					com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "huanyuan008");
					suggestOffset = suggestOffset + 3;
					suggestAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Replaces the click handlers on every call and then starts both requests. The sources request
	 * only refreshes the list when it is already shown. The suggestions request is skipped once
	 * suggestions are loaded.
	 */
	public void loadBook(int chapterIndex) {
		if( suggestBooks == null )
			suggestBooks = new SuggestBooks();
		
		communityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launching an activity needs an Activity context; with any other context the
				// click does nothing. The review URL is formatted with the current book id.
				if (getContext() instanceof Activity) {
					com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "huanyuan005");
					WebViewActivity.start((Activity) getContext(),
							UrlConfigManager.getInstance().formatUrl(
									"BOOKREVIEW_SORTTOP_URL",
									new Object[]{Global.sUserInfo.mCurBookId}));
				}
			}
		});
		
		bookshelfButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "huanyuan006");
				// Opens the first tab of the main screen, and also finishes the reader when the
				// context is an Activity.
				MainActivity.startTab(getContext(), 0);
				if (getContext() instanceof Activity)
					((Activity) getContext()).finish();
			}
		});
		
		// Both requests run asynchronously, and their results arrive later through the callbacks.
		requestOtherSources(chapterIndex);
		requestSuggestBooks();
		postInvalidate();
	}
	
	
	/**
	 * Re-reads the current site book id first, so the highlight follows the source in use. It then
	 * returns when there are no sources, refreshes an existing adapter, or otherwise builds the
	 * adapter and click handler and reveals the layout.
	 */
	private void showOtherSources() {
		DBBookMeta meta = Global.sUserInfo.getBookMeta();
		currentSiteBookId = (meta != null ? meta.getSiteBookId() : "");
		// A failed or empty result leaves the section hidden.
		if( otherSources == null || otherSources.size() == 0 )
			return;
		
		if( otherSourcesShown ) {
			if( otherSourceAdapter != null ) {
				otherSourceAdapter.notifyDataSetChanged();
			}
			
			return;
		}
		
		otherSourcesShown = true;
		// The adapter reads otherSources on each call. Replacing the list and calling
		// notifyDataSetChanged is therefore enough to show new data.
		otherSourceAdapter = new BaseAdapter() {

			@Override
			public Object getItem(int position) {
				return getSource(position);
			}

			@Override
			public int getCount() {
				return otherSources == null ? 0 : otherSources.size();
			}

			public SiteSource getSource(int position) {
				return (position >= 0 && position <= otherSources.size()) ? otherSources.get(position) : null;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SiteSource source = getSource(position);
				OtherSourceHolder holder = null;
				// A new row gets a holder stored in its tag; a recycled row takes its holder back
				// from the tag.
				if( convertView == null ) {
					convertView = LayoutInflater.from(getContext()).
							inflate(R.layout.listview_item_endpage_other_src, parent, false);
					
					holder = new OtherSourceHolder();
					holder.infoView = (TextView) convertView.findViewById(R.id.textview_info);
					holder.titleView = (TextView) convertView.findViewById(R.id.textview_title);
					convertView.setTag(holder);
				}
				
				if(holder == null)
					holder = (OtherSourceHolder) convertView.getTag();
				
				if( source != null ) {
					holder.titleView.setText(source.getLastChapter());
					holder.infoView.setText(getContext().getString(R.string.end_page_sbook_update_time,
							source.getSiteName(), source.getUpdateText(getContext())));
					if (currentSiteBookId.equals(source.getSourceId())) {
						holder.titleView.setTextColor(getContext()
								.getResources().getColor(R.color.orange));
						holder.infoView.setTextColor(getContext()
								.getResources().getColor(R.color.orange));
					} else {
						holder.titleView.setTextColor(getContext()
								.getResources().getColor(R.color.text_brown));
						holder.infoView.setTextColor(getContext().getResources()
								.getColor(R.color.gray));
					}
				}
				return convertView;
			}
			
			class OtherSourceHolder {
				
				TextView titleView;
				TextView infoView;
			}
		};
		
		otherSourceList.setAdapter(otherSourceAdapter);
		otherSourceList.setOnItemClickListener(new FixedListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, final int index) {
				if( index >= otherSources.size() || index < 0 ) {
					return;
				}
				
				// Only a source other than the current one triggers a switch.
				if( currentSiteBookId == null 
						|| !currentSiteBookId.equals(otherSources.get(index).getSourceId())) {
					
					// Read mode 0 asks for confirmation first, and other modes switch at once. In
					// both branches the section is hidden and otherSourcesShown is cleared only
					// when the context is the matching activity type. That is what makes the next
					// loadBook fetch the list again.
					if (Global.sUserInfo.getReadRecord().getReadMode() == 0) {
						showConfirmDialog( R.string.change_source_notice, new OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        if (sourceChangedListener != null) {
		                        	com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "huanyuan004");
		                        	sourceChangedListener.onSourceChanged( otherSources.get(index));
		                        	
		                        	if(getContext() instanceof BaseReadViewActivity) {
			        	        		otherSourcesShown = false;
			        					otherSourceLayout.setVisibility(View.GONE);
			        					((BaseReadViewActivity)getContext()).onReaderHidden();
		                        	}
		                        }
		                    }
						});
					} else {
						com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "huanyuan004");
						sourceChangedListener.onSourceChanged( otherSources.get(index));
						if(getContext() instanceof WapContentActivity) {
		        	        otherSourcesShown = false;
		        			otherSourceLayout.setVisibility(View.GONE);
		        			((WapContentActivity)getContext()).onReaderHidden();
		        		}
					}
				}
			}
		});
		
		otherSourceLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the change-source URL from the current book id, the site book id and the chapter
	 * index, then fetches it through the cached fetcher. When the list is already shown, it only
	 * refreshes it.
	 */
	private void requestOtherSources( int chapterIndex) {
		if( otherSourcesShown ) {
			showOtherSources();
			
		} else {
			DBBookMeta meta = Global.sUserInfo.getBookMeta();
			String siteBookId = meta != null ? meta.getSiteBookId() : "";
			String url = UrlConfigManager.getInstance().formatEncodedUrl(
					"CHANGE_SOURCE_URL", 
					8, Global.sUserInfo.mCurBookId, "", "", "", siteBookId, chapterIndex, 
					"", 1, 1);
			final String finalUrl = url;
			CachedFetcher.ResultCallback listener = new CachedFetcher.ResultCallback() {

				@Override
				public void onSuccess(Object data) {
					onSourcesLoaded((ArrayList<SiteSource>) data);
				}

				@Override
				public Object convert(String data) {
					return parseSources(data);
				}

				@Override
				public void onError(String error) {
					otherSources = null;
					sourceTask = null;
					// Removes this URL from the fetcher's cache, so the next request goes to the
					// network again.
					CachedFetcher.getInstance().remove(finalUrl);
				}
				
				public void onSourcesLoaded(ArrayList<SiteSource> siteSources) {
					otherSources = siteSources;
					showOtherSources();
					sourceTask = null;
				}

				// Returns null when errno is missing or nonzero, when there are fewer than two
				// entries, or when parsing throws. Otherwise it returns the entries whose
				// hasChapters is true. For example, three sites where one has no chapters give a
				// list of two.
				public ArrayList<SiteSource> parseSources(String result) {
					try {
						JSONObject json = new JSONObject(result);
						// A missing errno defaults to 1 and counts as failure.
						int status = json.optInt("errno", 1);
						if (status == 0) {
							JSONArray sources = json.optJSONArray("sources");
							// A lone entry yields null, so the section stays hidden.
							if (sources != null && sources.length() > 1) {
								int count = sources.length();
								ArrayList<SiteSource> list = new ArrayList<SiteSource>(sources.length());
								for (int i = 0; i < count; i++) {
									JSONObject item = sources.optJSONObject(i);
									if (item != null) {
										SiteSource siteSource = new SiteSource(
												item.optString("site_name"),
												item.optString("sid"),
												item.optString("site"),
												item.optString("last_chapter_title"),
												item.optInt("chapter_count"),
												item.optInt("update_time"));
										if (siteSource.hasChapters())
											list.add(siteSource);
									}
								}

								return list;
							}
						}
					} catch (Exception e) {
						Logger.error(TAG, e);
					}
					return null;
				}
			};
			sourceTask = CachedFetcher.getInstance().fetchAsync(url, listener, 300);
		}
	}	
	
	/**
	 * Returns when there are no suggestions or the adapter already exists. Otherwise it builds a
	 * three-item paging adapter, wires clicks to the book intro page and reveals the section.
	 */
	private void showSuggestBooks() {
		if( suggestBooks == null || suggestBooks.getSize() == 0 ) 
			return;
		
		if( suggestLoaded ) {
			return;
		}
		
		suggestLoaded = true;
		suggestAdapter = new BaseAdapter() {
			
			@Override
			public Object getItem(int position) {
				return getBook(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SuggestBooks.SuggestBook book = getBook(position);
				SuggestBookHolder holder = null;
				if( book != null ) {
					if( convertView == null ) {
						convertView = LayoutInflater.from(getContext()).
								inflate(R.layout.listview_item_endpage_suggest_book, parent, false);
						
						holder = new SuggestBookHolder();
						holder.coverView = (ImageView)convertView.findViewById(R.id.imageview_cover);
						holder.nameView = (TextView)convertView.findViewById(R.id.textview_name);
						convertView.setTag(holder);
					}
					
					if( holder == null )
						holder = (SuggestBookHolder)convertView.getTag();
					
					ImageLoader.getInstance().displayImage(book.getCover(),
							holder.coverView, ImageOptions.coverOptions);
					holder.nameView.setText(book.getName());
					// Gives every item the same layout weight of 1 inside a LinearLayout parent.
					convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				}
				
				// A position past the end of the list yields null instead of a view.
				return book != null ? convertView : null;
			}
			
			// Adds suggestOffset to the adapter position to get the absolute index. For example,
			// offset 3 and position 1 give book 4.
			public SuggestBooks.SuggestBook getBook( int position) {
				int index = suggestOffset + position;
				return (index <suggestBooks.getSize() && index >= 0) ? 
						suggestBooks.get(suggestOffset+position) : null;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}

			// Shows up to three items starting at suggestOffset. With 5 books and offset 3, end is
			// 5 and the count is 2. After the next click, offset 6 is reset to 0 and the count is
			// 3.
			@Override
			public int getCount() {
				int count = 0;
				if( suggestBooks != null ) {
					int size = suggestBooks.getSize();
					if( (suggestOffset != 0) && suggestOffset >= size )
						suggestOffset = 0;
					
					int end = ((suggestOffset+3) <= size) ? suggestOffset+3 : size;
					count = (end - suggestOffset > 0) ? end - suggestOffset : 0;
				}
				return count;
			}	
			
			class SuggestBookHolder {
				
				ImageView coverView;
				TextView nameView;
			}
		};
		
		suggestBookList.setAdapter(suggestAdapter);
		suggestBookList.setOnItemClickListener(new FixedListView.OnItemClickListener(){
			@Override
			public void onItemClick(View view, int position) {
				// Maps the clicked position back to an absolute index, the same way getBook does.
				int index = suggestOffset + position;
				if( (suggestBooks == null) 
						|| (index < 0) 
						|| (index >= suggestBooks.getSize()) ) {
					
					return;
				}
				
				SuggestBooks.SuggestBook book = suggestBooks.get(index);
				if (getContext() instanceof Activity) {
					com.qihoo.sdk.report.QHStatAgent.onEvent(getContext(), "huanyuan007");
					 BookIntroPage.start((Activity)getContext(), book.getId(), "endpage-suggest");
				}
			}
		});
		
		suggestLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Relies on loadBook having created suggestBooks. When loadFromData accepts the response, the
	 * section is shown. On an error the URL is removed from the cache, so a later call fetches
	 * again.
	 */
	private void requestSuggestBooks() {
		if( suggestLoaded ) 
			return;
		
		final String bookId = Global.sUserInfo.mCurBookId;
		final String url = UrlConfigManager.getInstance().formatUrl("BOOKSUGGESTURL", new Object[]{bookId});
		CachedFetcher.StringCallback listener = new CachedFetcher.StringCallback() {

			@Override
			public void onResult(String result) {
				if (suggestBooks.loadFromData(result)) {
					showSuggestBooks();
				}
				
				suggestTask = null;
			}

			@Override
			public void onError(String error) {
				Logger.warn(TAG, "callSuggest failure:" + error + ",bookId:"+bookId);
				CachedFetcher.getInstance().remove(url);
				suggestTask = null;
			}
		};
		
		suggestTask = CachedFetcher.getInstance().fetchAsync(url, listener, 300);
	}
	
	/**
	 * The confirm button runs the given listener. The cancel button has no listener.
	 */
	void showConfirmDialog( int msgId, android.view.View.OnClickListener confirmListener) {
		WarningDialog dialog = new WarningDialog(getContext());
	    dialog.setTitle(getContext().getString(R.string.alert_title));
	    dialog.setMessage(getContext().getString(msgId));
	    dialog.setFinishButton(R.string.confirm, confirmListener);
	    dialog.setSecondButton(getContext().getString(R.string.cancel), null);
	    dialog.show();
	}
}
