/*
 * Gets one location fix, turns it into integer coordinates and fetches the list of nearby people,
 * with results cached under a key built from the request URL and those coordinates. Control runs
 * onCreate → initLocation → initListeners, which shows the shared loading dialog and requests
 * location. The listener stops updates on the first fix and calls requestNearby, whose callback
 * fills the persons model that the list adapter reads. Tapping a row opens that person's bookshelf
 * screen. The action bar button leads, by a popup menu or a dialog, to a clear-location request
 * whose success closes the screen.
 */
package com.zalratec.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.LocationListener;
import com.norbelix.mobile.lbs.location.LocationManager;
import com.zalratec.control.CachedFetcher;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.Nearby;
import com.zalratec.util.ImageOptions;
import com.zalratec.widget.BaseListAdapter;
import com.zalratec.widget.ErrorView;
import com.zalratec.widget.SimpleActionBar;
import com.utils.ImageLoader;
import com.utils.log.Log.LogUtils;
import com.utils.TaskUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

public class NearbyActivity extends BaseActivity {
	private SimpleActionBar actionBar = null;
	private View moreButton = null;
	private ListView listView = null;
	
	private NearbyPersonAdapter personAdapter = null;
	
	/**
	 * Model behind personAdapter; created once in initListeners and refilled in place by each
	 * successful parse, so the adapter keeps reading this same instance.
	 */
	private Nearby.NearbyPersons persons = null;
	private AsyncTask pendingTask = null;
	/**
	 * Holds whichever request ran last: requestNearby and requestClear both store their task here,
	 * and onDestroy and the loading dialog's close button cancel it.
	 */
	private AsyncTask nearbyTask = null;
	
	/**
	 * One progress dialog reused for the locating, loading and clearing stages; only its message
	 * changes between stages.
	 */
	private LoadingDialog loadingDialog5 = null;
	
	/**
	 * Coordinates scaled by 100000 and truncated to int, e.g. 39.909236 becomes 3990923; kept in
	 * fields so nearbyCallback can rebuild the same cache key.
	 */
	private int latitude = 0;
	private int longitude = 0;
	/**
	 * Set by initLocation and set back to null by stopLocation, so code that requests updates must
	 * check it or recreate it.
	 */
	private LocationManager locationClient;
	public LocationListener locationListener = null;
	private QHLocationClientOption locationOption = null;
	private QHLocation currentLocation;
	private ErrorView refreshPanel = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		
		// Must run before initListeners, which requests updates with the locationOption and
		// locationListener created here.
		initLocation();
		
		// Finds actionBar and listView, which initListeners uses straight away.
		initLoadingView();
		initListeners();
	}
	protected void onResume() {
		super.onResume();
	}
	protected void onPause() {
		super.onPause();
	}
	protected void onDestroy() {
		super.onDestroy();
		// Cancel runs only on a task that has not finished; this stops whichever fetch or clear
		// request is held in nearbyTask.
		if (!TaskUtils.isDone(nearbyTask)) {
			nearbyTask.cancel(true);
		}
		if (!TaskUtils.isDone(pendingTask)) {
			pendingTask.cancel(true);
		}
		
		if (loadingDialog5 != null) {
			loadingDialog5.dismiss();
		}
		
		// Releases the location client in case neither a fix nor an error arrived before the
		// screen closed.
		stopLocation();
	}
	
	private void initLoadingView() {
		actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
		listView = (ListView) findViewById(R.id.list_view_nearby);
		
	}
	
	private void initListeners() {
		actionBar.setImageBtnOnClickListener(moreClickListener);
		moreButton = actionBar.getImageBtn();
		
		loadingDialog5 = new LoadingDialog(this);
		// Closing the dialog during a wait aborts both stages: location updates stop, and an
		// unfinished fetch is cancelled and dropped, leaving the list as it was.
		loadingDialog5.setOnCloseListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				stopLocation();
				if(!TaskUtils.isDone(nearbyTask)){
					nearbyTask.cancel(true);
					nearbyTask = null;
				}
			}
		});
		
		// persons must exist before the adapter is attached, since getCount reads it on the first
		// layout.
		persons = new Nearby.NearbyPersons();
		personAdapter = new NearbyPersonAdapter();
		listView.setAdapter(personAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The person's uid, name, avatar and experience go out as extras that
				// NearbyBookshelfActivity reads back under the same keys.
				Nearby.NearbyPersons.NearbyPerson person = (Nearby.NearbyPersons.NearbyPerson) personAdapter.getItem(i);
				Intent intent = new Intent(NearbyActivity.this, NearbyBookshelfActivity.class);
				intent.putExtra("uid", person.getUid());
				intent.putExtra("name", person.getUserName());
				intent.putExtra("head", person.getHeadImg());
				intent.putExtra("exp", person.getExperience());
				
				startActivity(intent);
			}
		});
		
		// Created before location is requested because the listener's onError and both fetch
		// callbacks show it.
		refreshPanel = new ErrorView(this);
		// Recreates locationClient when it was cleared after the first fix or error.
		refreshPanel.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadingDialog5.setMessage(getString(R.string.shelf_location_progress_msg));
				loadingDialog5.show();
				if (locationClient == null) {
					initLocation();
				}
				locationClient.requestLocationUpdates(locationOption, locationListener, getMainLooper());
			}
		});
		
		// First automatic request: a fix hands off to requestNearby, and a failure shows
		// refreshPanel so the user can retry.
		loadingDialog5.setMessage(getString(R.string.shelf_location_progress_msg));
		loadingDialog5.show();
		// locationClient was set by initLocation in onCreate; the check skips the request if it
		// has already been released.
		if (locationClient != null) {
			locationClient.requestLocationUpdates(locationOption, locationListener, getMainLooper());
		}
	}
	
	private void initLocation(){
		locationClient = LocationManager.getInstance(this);
		locationClient.reportEvent("YOUR_LOCATION_APP_ID", "YOUR_LOCATION_APP_KEY");
		// High-accuracy mode with GPS and address lookup on, so a fix carries province, city and
		// district for the debug log.
		locationOption = new QHLocationClientOption(QHLocationClientOption.LocationMode.Hight_Accuracy);
		locationOption.setOpenGps(true);
		locationOption.setIsNeedAddress(true);
		locationOption.setScanSpan(-1);
		// One listener instance is reused across retries; each retry registers it again, possibly
		// on a newly created client.
		locationListener = new LocationListener() {
			@Override
			public void onLocation(QHLocation location) {
				if (location != null) {
					
					currentLocation = location;
					LogUtils.Logger.debug("onReceiveLocation",
							new StringBuffer(256).append("time : ").append(
									location.getTime()).append("\nstatus code : ")
									.append(location.getStatus()).append("\nlatitude : ")
									.append(location.getLatitude()).append("\nlontitude : ")
									.append(location.getLongitude()).append("\nradius : ")
									.append(location.getAccuracy()).append("\naddr : ")
									.append(location.getAddress()).append("\nprov : ")
									.append(location.getProvince()).append("\ncity : ")
									.append(location.getCity()).append("\ndis : ")
									.append(location.getDistrict()).toString());
					
					// Only one fix is used: updates stop on the first non-null location, so a
					// later refresh must request location again.
					stopLocation();
					requestNearby();
				}
			}

			@Override
			public void onSpeed(float v) {
			
			}

			@Override
			public void onStatusInt(String s, int i) {
			}

			@Override
			public void onStatusFlag(String s, boolean b) {
			}

			@Override
			public void onError(int eCode) {
				LogUtils.Logger.debug("onLocationError", "arg0:" + eCode);
				stopLocation();
				loadingDialog5.hide();
				refreshPanel.setText(getString(R.string.err_get_location_fail));
				refreshPanel.show();
			}

			@Override
			public void onCode(int i) {
				
			}
		};
	}
	
	/**
	 * Repeat calls are harmless, because after the first one locationClient is null; that null
	 * also tells the retry handler to run initLocation again.
	 */
	private void stopLocation() {
		if (locationClient != null) {
			locationClient.removeLocationUpdates(locationListener);
			locationClient.stop();
			locationClient = null;
		}
	}
	
	/**
	 * Reached from onLocation, so currentLocation is set; the dialog text moves to the loading
	 * stage only if the user has not closed it.
	 */
	private void requestNearby() {
		if (loadingDialog5 != null && loadingDialog5.isShowing()) {
			loadingDialog5.setMessage(getString(R.string.shelf_data_progress_msg));
		}
		latitude = (int) (currentLocation.getLatitude() * 100000);
		longitude = (int) (currentLocation.getLongitude() * 100000);
		// The key joins the URL, a tag and the scaled coordinates, so any fix that truncates to
		// the same 0.00001-degree values reuses the cached entry; 30 * 60 is passed as the cache
		// argument.
		final String requestUrl = UrlConfigManager.getInstance().formatUrl("NEARBYURL", latitude, longitude);
		nearbyTask = CachedFetcher.getInstance().fetchAsync(TaskUtils.buildKey(requestUrl, "get_nearby", latitude, longitude),
				nearbyCallback, 30 * 60);
	}
	
	/**
	 * Reuses nearbyTask for the clear request, with a cache argument of 1 instead of 30 * 60; its
	 * result is only used to close the screen.
	 */
	private void requestClear() {
		final String requestUrl = UrlConfigManager.getInstance().getUrl("NEARBY_CLEAR_URL");
		nearbyTask = CachedFetcher.getInstance().fetchAsync(TaskUtils.buildKey(requestUrl, "clear_nearby"),
				clearCallback, 1);
	}
	
	private CachedFetcher.StringCallback nearbyCallback = new CachedFetcher.StringCallback() {
		@Override
		public void onResult(String resultData) {
			// loadFromjson refills the shared persons model; a false return means the payload
			// could not be used.
			final boolean parseSuccess = persons.loadFromjson(resultData);
			if (!parseSuccess) {
				persons.clear();
				refreshPanel.setText(getString(R.string.shelf_data_progress_error));
				refreshPanel.show();
				// Drops the cached response under a key built exactly as in requestNearby, so a
				// retry fetches again instead of replaying the bad payload; latitude and longitude
				// still hold the values from that request.
				CachedFetcher.getInstance().remove(TaskUtils.buildKey(
						UrlConfigManager.getInstance().formatUrl("NEARBYURL", latitude, longitude),
						"get_nearby", latitude, longitude));
			} else {
				refreshPanel.hide();
				personAdapter.notifyDataSetChanged();
			}
			// Hidden on both branches, after the list or the error panel has been updated.
			loadingDialog5.hide();
		}
		
		@Override
		public void onError(String exception) {
			loadingDialog5.hide();
			refreshPanel.setText(getString(R.string.shelf_data_progress_error));
			refreshPanel.show();
		}
	};
	
	private CachedFetcher.StringCallback clearCallback = new CachedFetcher.StringCallback() {
		@Override
		public void onResult(String resultData) {
			// Success closes the screen; on failure the user stays and sees a toast.
			loadingDialog5.hide();
			NearbyActivity.this.finish();
		}
		
		@Override
		public void onError(String exception) {
			loadingDialog5.hide();
			Toast.makeText(NearbyActivity.this,R.string.err_net,Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Reads straight from the activity's persons field, so showing new data only needs
	 * notifyDataSetChanged.
	 */
	class NearbyPersonAdapter extends BaseListAdapter {
		private class NearbyPersonViewHolder{
			ImageView avatarView;
			TextView nameView;
			TextView distanceView;
			TextView descView;
		}
		
		public int getCount() {
			return persons.getCount();
		}
		
		public Object getItem(int i) {
			return persons.getPerson(i);
		}
		
		public long getItemId(int i) {
			return i;
		}
		
		public View getView(int i, View rootView, ViewGroup viewGroup) {
			NearbyPersonViewHolder viewHolder = null;
			final Nearby.NearbyPersons.NearbyPerson person = (Nearby.NearbyPersons.NearbyPerson) getItem(i);
			if(person==null) return null;
			
			// Inflates a row only when no recycled view is passed in; recycled rows carry their
			// holder in the tag set below.
			if (rootView == null) {
				rootView = getLayoutInflater().inflate(R.layout.listview_item_nearby, viewGroup, false);
				viewHolder = new NearbyPersonViewHolder();
				viewHolder.avatarView = (ImageView) rootView.findViewById(R.id.img_view_head);
				viewHolder.nameView = (TextView) rootView.findViewById(R.id.textview_name);
				viewHolder.distanceView = (TextView) rootView.findViewById(R.id.textview_distance);
				viewHolder.descView = (TextView) rootView.findViewById(R.id.textview_desc);
				rootView.setTag(viewHolder);
			} else {
				viewHolder = (NearbyPersonViewHolder) rootView.getTag();
			}
			
			viewHolder.nameView.setText(person.getUserName());
			viewHolder.distanceView.setText(person.getDistanceStr());
			ArrayList<String> bookNames = person.getBookNames();
			// Example: names of length 4 and 6 give "ABCD,EFGHIJ", since 0 + 4 and then 4 + 6 = 10
			// both pass, and only the names count toward the limit, not the commas. A 12-character
			// first name fails the check and becomes its first 7 characters plus "...".
			// substring(0, 7) is safe there because a first name that fails is at least 11 long.
			if (bookNames != null && bookNames.size() != 0) {
				StringBuilder sb = new StringBuilder();
				int bookIndex = 0;
				// join book names while the summary stays within 10 characters;
				// a first name that is too long is shortened instead
				while (bookIndex < bookNames.size()) {
					int n = sb.length();
					if (n + bookNames.get(bookIndex).length() <= 10) {
						if (bookIndex != 0) {
							sb.append(",");
						}
						sb.append(bookNames.get(bookIndex));
						bookIndex++;
					} else {
						if (bookIndex == 0) {
							String shortBookName = bookNames.get(bookIndex)
									.substring(0, 7)
									+ "...";
							sb.append(shortBookName);
						}
						break;
					}
				}
				// The suffix uses getBookNum, not the number of names appended above.
				sb.append("等").append(String.valueOf(person.getBookNum())).append("本书");
				viewHolder.descView.setText(sb);
			} else {
				viewHolder.descView.setText("");
			}
			String head = person.getHeadImg();
			// The avatar is loaded on every bind, so a recycled row gets the current person's
			// image.
			ImageLoader.getInstance().loadImage(head, viewHolder.avatarView, ImageOptions.headOptions);
			return rootView;
		}
	}
	
	private ListPopupWindow popupMenu;
	private WarningDialog confirmDialog;
	/**
	 * ListPopupWindow needs API level 11, so older devices get the confirmation dialog instead;
	 * both paths end in requestClear.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (Build.VERSION.SDK_INT >= 11) {
				showPopupMenu();
			} else {
				showClearDialog();
			}
		}
	};
	/**
	 * Creates a new centered TextView for every row without recycling, with its height taken from
	 * popmenu_item_height; every item id is 0.
	 */
	private class PopupMenuAdapter extends BaseAdapter{
		private ArrayList<String> items;
		
		public PopupMenuAdapter(ArrayList<String> items){
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}
		
		public Object getItem(int i) {
			return items.get(i);
		}
		
		public long getItemId(int i) {
			return 0;
		}
		
		public View getView(int i, View view, ViewGroup viewGroup) {
			TextView v = new TextView(com.zalratec.activity.NearbyActivity.this);
			v.setText(items.get(i));
			v.setHeight(com.zalratec.activity.NearbyActivity.this.getResources().getDimensionPixelSize(R.dimen.popmenu_item_height));
			v.setGravity(Gravity.CENTER);
			return v;
		}
	}
	private void showPopupMenu() {
		// The popup is built once and kept; later clicks toggle it between shown and dismissed.
		if (popupMenu == null) {
			popupMenu = new ListPopupWindow(this);
			
			final ArrayList<String> popupmenuItems = new ArrayList<String>();
			popupmenuItems.add(getString(R.string.shelf_location_clear));
			
			PopupMenuAdapter menuAdapter = new PopupMenuAdapter(popupmenuItems);
			popupMenu.setAdapter(menuAdapter);
			popupMenu.setModal(true);
			popupMenu.setWidth(ListPopupWindow.WRAP_CONTENT);
			popupMenu.setContentWidth(getResources().getDimensionPixelSize(R.dimen.popmenu_item_width));
			popupMenu.setHeight(ListPopupWindow.WRAP_CONTENT);
			popupMenu.setAnchorView(moreButton);
			popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// Position 0 is the only entry, the clear-location item: it closes the menu,
					// shows the clearing message and starts requestClear.
					switch (i) {
						case 0:
							popupMenu.dismiss();
							loadingDialog5.setMessage(getString(R.string.shelf_location_clear_text));
							loadingDialog5.show();
							requestClear();
							break;
					}
				}
			});
		}
		if (popupMenu.isShowing()) {
			popupMenu.dismiss();
		} else {
			popupMenu.show();
		}
	}
	/** 清除我的位置对话框
	 */
	private void showClearDialog() {
		// Built once and reused; show is skipped while it is already visible, so repeated clicks
		// do not stack it.
		if (confirmDialog == null) {
			confirmDialog = new WarningDialog(this);
			confirmDialog.setTitle(R.string.alert_title);
			confirmDialog.setMessage(R.string.shelf_location_clear);
			confirmDialog.setFinishButton(R.string.dialog_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmDialog.dismiss();
					loadingDialog5.setMessage(getString(R.string.shelf_location_clear_text));
					loadingDialog5.show();
					requestClear();
				}
			});
		}
		if (!confirmDialog.isShowing()) {
			confirmDialog.show();
		}
	}
}
