/*
 * Builds the settings screen: each switch and row is read from stored preferences when the screen
 * is created, and each change is written back at once, most of them also sending a stats event.
 * onCreate binds the views in findViews before initViews wires the listeners, and initViews relies
 * on every row field already being set. The cache row is filled by a background scan that fills
 * cacheFiles and posts the total size to the UI thread; the clear action later deletes exactly the
 * entries that scan collected. onResume refreshes the update badge and the logout row, and
 * updateListener handles the results of a manual update check until onPause unregisters it.
 */
package com.zalratec.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo360.accounts.QihooAccount;
import com.zalratec.ReaderApplication;
import com.zalratec.control.BookshelfController;
import com.zalratec.control.ConfigManager;
import com.zalratec.control.UpdateManager;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.LoadingDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.setting.ReadSetting;
import com.zalratec.localreader.LocalBookController;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.widget.ActionSheet;
import com.zalratec.widget.LineLayout;
import com.zalratec.widget.SwitchButton;
import com.utils.NetworkUtils;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.io.FileUtils;
import com.utils.io.StoragePaths;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

	/**
	 * Entries found by the last computeCacheSize scan. Each scan replaces it with a new empty list
	 * and fills it from a background thread, and the clear action deletes whatever it holds at
	 * that moment.
	 */
	ArrayList<File> cacheFiles;

	private SwitchButton notifySwitch = null;
	private SwitchButton volumeKeySwitch = null;
	private SwitchButton adSwitch = null;
	private SwitchButton picWifiSwitch = null;
	private SwitchButton fullScreenSwitch = null;
	
	private LineLayout updateLayout = null;
	private LineLayout infoLayout = null;
	private LineLayout aboutLayout = null;
	private LineLayout clearCacheLayout = null;

	private View resetPwdView = null;
	private View logoutView = null;

	private String[] sleepTimeItems;
	private LineLayout sleepTimeLayout;
	
	private LineLayout pageAnimLayout;
	private String[] pageAnimItems;

	private ActionSheet sleepTimeSheet = null;
	private ActionSheet pageAnimSheet = null;

	private AsyncTask sizeTask = null;
	/**
	 * Background job that removes hidden records before the password reset; each new confirmation
	 * cancels any earlier job first.
	 */
	private AsyncTask clearTask = null;

	/**
	 * Built on the first reset click while hidden content exists, then reused; onDestroy dismisses
	 * it so its window does not outlive the activity.
	 */
	private WarningDialog resetDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViews();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once offline mode has hidden the update row, its field is set to null, so this check
		// skips the row on later resumes.
		if (updateLayout != null) {
			if (TaskUtils.isOfflineMode()) {
				updateLayout.setVisibility(View.GONE);
				updateLayout = null;
			} else {
				if (UpdateManager.getInstance(this).shouldShowUpdateEntry()) {
					updateLayout.showBadge();
				} else {
					updateLayout.hideBadge();
				}
			}
		}
		
		// The logout row is shown only for a logged-in user outside offline mode. It is rechecked
		// on every resume, so a login state that changed while the screen was away is reflected.
		if (UserManager.getInstance().getPersonalInfo().isLogin() && !TaskUtils.isOfflineMode()) {
			logoutView.setVisibility(View.VISIBLE);
		} else {
			logoutView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the network-info row only when internalBuild or debugMode is set, and hides it
	 * otherwise. The about row's long press calls this again after flipping debugMode, so it must
	 * handle both directions of that toggle.
	 */
	void initInfoView() {
		if (AppConfig.internalBuild || AppConfig.debugMode) {
			infoLayout.setEndText(NetworkUtils.getNetworkName());
			infoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaskUtils.launchActivity(SettingActivity.this, NetInfoActivity.class);
				}
			});
			infoLayout.setVisibility(View.VISIBLE);
		} else {
			infoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run before initViews, which uses the row fields without null checks; only the switches
	 * are guarded there.
	 */
	void findViews() {
		notifySwitch = (SwitchButton) findViewById(R.id.switch_btn_notify);
		volumeKeySwitch = (SwitchButton) findViewById(R.id.switch_btn_use_volume_key);
		adSwitch = (SwitchButton) findViewById(R.id.switch_btn_ad_visiable);
		picWifiSwitch = (SwitchButton) findViewById(R.id.switch_show_pic_only_in_wifi);
		fullScreenSwitch = (SwitchButton) findViewById(R.id.switch_is_full_screen);
		
		sleepTimeLayout = (LineLayout) findViewById(R.id.layout_reader_sleep_time);
		pageAnimLayout = (LineLayout) findViewById(R.id.layout_page_animation);

		updateLayout = (LineLayout) findViewById(R.id.line_check_update);
		clearCacheLayout = (LineLayout) findViewById(R.id.text_view_clear_cache);
		infoLayout = (LineLayout) findViewById(R.id.text_view_info);
		aboutLayout = (LineLayout) findViewById(R.id.linelayout_about);

		resetPwdView = findViewById(R.id.text_view_reset_pwd);
		logoutView = findViewById(R.id.view_logout);
	}

	void initViews() {
		if (notifySwitch != null) {
			// Push counts as enabled when no "enable-push" value has been stored.
			notifySwitch.setChecked(ConfigManager.getBoolean2(
					"enable-push", true));
			notifySwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							// Acts only when the switch differs from the stored value. When a
							// dialog button resets the switch to the stored state, the callback it
							// raises fails this check, so the reset does not reopen the dialog.
							if (ConfigManager.getBoolean2(
									"enable-push", true) != isChecked) {
								// Turning push off needs confirmation in a dialog; turning it on
								// takes effect at once.
								if (!isChecked) {
									WarningDialog dialog = new WarningDialog(
											SettingActivity.this);
									dialog.setTitle(R.string.alert_title);
									dialog.setMessage(R.string.menu_switch_notify_notice);
									dialog.setFinishButton(R.string.cancel,
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													// Cancel restores the switch from the stored value,
													// which is still true because nothing has been
													// written yet.
													notifySwitch
															.setChecked(ConfigManager
																	.getBoolean2(
																			"enable-push",
																			true));
												}
											});
									dialog.setSecondButton(R.string.confirm,
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													// Confirm stores false and commits it before pausing
													// the push client, so the stored flag matches the
													// switch.
													ConfigManager.putValue(
															"enable-push",
															false);
													ConfigManager.commit();
													MiPushClient.pausePush((Context) SettingActivity.this,
															(String) null);
													reportEventWithValue(
															"menu007",
															"off", 1);
												}
											});
									// Closing the dialog without pressing a button is handled the
									// same way as Cancel.
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											notifySwitch
													.setChecked(ConfigManager
															.getBoolean2(
																	"enable-push",
																	true));
										}
									});
									dialog.show();
								} else {
									ConfigManager.putValue(
											"enable-push", true);
									ConfigManager.commit();
									MiPushClient.resumePush(SettingActivity.this, null);
									reportEventWithValue("menu007",
											"on", 1);
								}
							}
						}
					});
		}

		if (volumeKeySwitch != null) {
			// Volume-key paging is written straight to ReadSetting on every change and reported as
			// toon or tooff.
			volumeKeySwitch.setChecked(ReadSetting.getInstance()
					.isUseVolumeKeys());
			volumeKeySwitch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							ReadSetting.getInstance().setUseVolumeKeys(isChecked);
							com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi001", isChecked?"toon":"tooff", 1);

						}
					});
		}

		if (adSwitch != null) {
			// Ad visibility and pictures-only-on-wifi are read from AppConfig fields, but changes
			// go through ConfigManager setters.
			adSwitch.setChecked(AppConfig.adViewVisible);
			adSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton view,
						boolean isChecked) {
					ConfigManager.setAdVisible(isChecked);
					com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi002", isChecked?"toon":"tooff", 1);
				}
			});
		}
		
		if (picWifiSwitch != null) {
			picWifiSwitch.setChecked(AppConfig.showPicOnlyInWifi);
			picWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton view,
						boolean isChecked) {
					ConfigManager.setPicOnlyInWifi(isChecked);
					com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi008", isChecked?"toon":"tooff", 1);
				}
			});
		}
		
		if(fullScreenSwitch != null) {
			fullScreenSwitch.setChecked(ReadSetting.getInstance().isFullScreen());
			fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ReadSetting.getInstance().setFullScreen(isChecked);
					com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi010", isChecked?"toon":"tooff", 1);
				}
			});
		}

		Resources res = getResources();
		// The action sheets are built later from these label arrays, so the arrays must be loaded
		// before any click can reach showSleepTimeDialog or showPageAnimDialog.
		sleepTimeItems = res.getStringArray(R.array.toolbar_screen_off_items);
		sleepTimeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSleepTimeDialog();
			}
		});
		// The end text shows the label of the stored choice, or null when the index falls outside
		// the array.
		sleepTimeLayout.setEndText(getSleepTimeText());
		
		
		pageAnimItems = res.getStringArray(R.array.page_animation_items);
		pageAnimLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPageAnimDialog();
			}
		});
		pageAnimLayout.setEndText(getPageAnimText());

		initClearCache();
		initInfoView();

		aboutLayout.setText(getString(R.string.about));
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutLayout.openActivity(SettingActivity.this,
						AboutActivity.class);
				com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi005");
			}
		});
		// Long press toggles debug mode
		aboutLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AppConfig.debugMode = !AppConfig.debugMode;
				showToastText(AppConfig.debugMode ? "switched to debug"
						: "switched to normal");
				// Re-runs initInfoView so the info row appears or disappears immediately under the
				// new mode.
				initInfoView();
				// Returning true consumes the long press, so the click listener does not also open
				// the about screen.
				return true;
			}
		});

		// In offline mode the update row is hidden and its field is cleared, which onResume
		// checks. Otherwise the badge follows whether an update entry should be shown.
		if (TaskUtils.isOfflineMode()) {
			updateLayout.setVisibility(View.GONE);
			updateLayout = null;
		} else {
			if (UpdateManager.getInstance(this).shouldShowUpdateEntry()) {
				updateLayout.showBadge();
			} else {
				updateLayout.hideBadge();
			}

			updateLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One of the updateListener callbacks dismisses this loading view.
					showLoading();
					UpdateManager.getInstance(SettingActivity.this)
							.checkUpdate(false, updateListener, true);
					com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi004");
				}
			});
			// The end text is the installed version name.
			updateLayout.setEndText(ReaderApplication.getPackageInfo().versionName);
		}

		resetPwdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When ConfigManager.isSecretHidden() is true, a confirmed reset first removes the
				// hidden shelf records and hidden local books in the background, then clears the
				// password. Otherwise only the password is cleared, with no dialog.
				if (ConfigManager.isSecretHidden()) {
					if (resetDialog == null) {
						resetDialog = new WarningDialog(SettingActivity.this);
						resetDialog.setTitle(R.string.alert_title);
						resetDialog.setMessage(R.string.confirm_reset_secret_pwd);
						resetDialog.setFinishButton(R.string.confirm,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Cancels any earlier clean-up that is still running
										// before starting a new one.
										TaskUtils.cancelTask(clearTask);
										showLoading();
										clearTask = new AsyncTask() {
											@Override
											protected Object doInBackground(
													Object... params) {
												BookshelfController
														.getInstance()
														.removeSecretRecords();
												LocalBookController
														.getInstance()
														.clearSecretLocalBook();
												return null;
											}

											@Override
											protected void onPostExecute(
													Object result) {
												// The password is cleared only after the records are
												// gone; a cancelled task hides the loading view but
												// leaves the password as it was.
												resetSecretPwd();
												hideLoading();
											}

											@Override
											protected void onCancelled() {
												hideLoading();
											}
										};
										clearTask.execute();
									}
								});
						resetDialog.setSecondButton(R.string.cancel, null);
					}
					resetDialog.show();
				} else {
					resetSecretPwd();
				}
				com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi006");
			}
		});

		logoutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WarningDialog dialog = new WarningDialog(SettingActivity.this);
				dialog.setMessage(R.string.logout_notify);
				dialog.setTitle(R.string.alert_title);
				dialog.setFinishButton(R.string.confirm,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The profile is converted to an account, and that account is
								// detached from single sign-on before the local profile logs out;
								// if the account is null, the detach is skipped.
								PersonalInfo info = UserManager.getInstance().getPersonalInfo();
								QihooAccount account = info.toAccount();
								if (account != null) {
									com.qihoo360.accounts.sso.cli.QihooSsoAPI
											.getInstance(SettingActivity.this, "YOUR_ACCOUNT_FROM", "YOUR_SIGN_KEY", "YOUR_CRYPT_KEY")
											.detachAccount(account);
								}
								info.logout();
								showToastById(R.string.logout_succ);
								// Hides the row immediately instead of waiting for the next
								// onResume.
								logoutView.setVisibility(View.GONE);
							}
						});
				dialog.setSecondButton(R.string.cancel, null);
				dialog.show();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters updateListener from the update manager when the screen leaves the
		// foreground.
		UpdateManager.getInstance(this).removeListener(updateListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (!TaskUtils.isTaskFinished(sizeTask)) {
			sizeTask.cancel(true);
			sizeTask = null;
		}
		if (resetDialog != null) {
			resetDialog.dismiss();
		}
	}
	
	/**
	 * Stores an empty string as the secret password and confirms with a toast. It is called on the
	 * UI thread, either directly or from onPostExecute.
	 */
	private void resetSecretPwd() {
		ConfigManager.setSpds("");
		Toast.makeText(SettingActivity.this,
				getString(R.string.reset_secret_pwd_suc),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Turns the stored animation type into its label; returns null when the labels are not loaded
	 * or the index is out of range.
	 */
	private String getPageAnimText() {
		int index = getPageAnimIndex();
		String text = null;
		if (pageAnimItems != null && index >= 0 && index < pageAnimItems.length) {
			text = pageAnimItems[index];
		}
		return text;
	}
	
	private String getSleepTimeText() {
		int index = getSleepTimeIndex();
		String text = null;
		if (sleepTimeItems != null && index >= 0
				&& index < sleepTimeItems.length) {
			text = sleepTimeItems[index];
		}
		return text;
	}
	
	/**
	 * Sheet positions are Slide 0, Fangzhen 1, Shangxia 2 and None 3. This order must match
	 * page_animation_items and the reverse mapping in showPageAnimDialog. An unlisted type falls
	 * back to 0.
	 */
	private int getPageAnimIndex() {
		int index = 0;
		switch(ReadSetting.getInstance().getAnimationType()) {
		case Fangzhen:
			index = 1;
			break;
		case Shangxia:
			index = 2;
			break;
		case None:
			index = 3;
			break;
		case Slide:
		default:
			index = 0;
			break;
		}
		return index;
	}

	/**
	 * Stored screen-off minutes map to sheet positions: 1 to 0, 5 to 1, and 0 (never) to 2. Any
	 * other stored value also shows as position 2.
	 */
	private int getSleepTimeIndex() {
		int index = 2;
		switch (ReadSetting.getInstance().getScreenOffTime()) {
		case 1:
			index = 0;
			break;
		case 5:
			index = 1;
			break;
		case 0:
		default:
			index = 2;
			break;
		}
		return index;
	}
	
	/**
	 * The sheet and its listener are created once and reused, and each show preselects the current
	 * setting.
	 */
	private void showPageAnimDialog () {
		if (pageAnimSheet == null) {
			pageAnimSheet = new ActionSheet(this, pageAnimItems);
			pageAnimSheet.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onItemSelected(int index) {
					// Index 0, or any index outside 1 to 3, keeps Slide. For example, index 2
					// stores Shangxia and reports "vertical".
					ReadSetting.AnimationType anim = ReadSetting.AnimationType.Slide;
					String animType = "slide";
					if(index == 1) {
						anim = ReadSetting.AnimationType.Fangzhen;
						animType = "real";
					} else if(index == 2){
						anim = ReadSetting.AnimationType.Shangxia;
						animType = "vertical";
					} else if(index == 3) {
						anim = ReadSetting.AnimationType.None;
						animType = "none";
					}
					ReadSetting.getInstance().setAnimationType(anim);
					com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi007", animType, 1);
					// Refreshes the row label from the stored setting rather than from the chosen
					// index.
					pageAnimLayout.setEndText(getPageAnimText());
				}
			});
		}
		pageAnimSheet.show(getPageAnimIndex());
	}

	private void showSleepTimeDialog() {
		if (sleepTimeSheet == null) {
			sleepTimeSheet = new ActionSheet(this, sleepTimeItems);
			sleepTimeSheet.setListener(new ActionSheet.ActionSheetListener() {
				@Override
				public void onItemSelected(int index) {
					// Index 0, or any unmatched index, stores 1 minute; index 1 stores 5; index 2
					// stores 0, which is reported as "never".
					int sleepTime = 1;
					String text = "1minute";
					if (index == 1) {
						sleepTime = 5;
						text = "5minutes";
					} else if (index == 2) {
						sleepTime = 0;
						text = "never";
					}
					ReadSetting.getInstance().setScreenOffTime(sleepTime);
					com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "quanjushezhi003", text, 1);
					sleepTimeLayout.setEndText(getSleepTimeText());
				}
			});
		}
		sleepTimeSheet.show(getSleepTimeIndex());
	}

	/**
	 * Starts the size scan and then sets the clear handler. The handler does nothing while the
	 * row's end text is empty, which is the case before the scan finishes and when it found
	 * nothing.
	 */
	private void initClearCache() {
		computeCacheSize();
		clearCacheLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(clearCacheLayout.getEndText().getText().toString())) {
					final WarningDialog dialog = new WarningDialog(SettingActivity.this);
					dialog.setMessage(R.string.clear_cache_notify);
					dialog.setTitle(R.string.alert_title);
					dialog.setFinishButton(R.string.confirm, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final LoadingDialog loadingDialog = new LoadingDialog(SettingActivity.this);
								loadingDialog.show();
								TaskUtils.runInBackground(new Runnable() {

									@Override
									public void run() {
										// Deletes every entry from the last scan, using the folder
										// call for directories and the file call otherwise.
										if (cacheFiles != null) {
											int count = cacheFiles.size();
											for (int i = 0; i < count; i++) {
												File file = cacheFiles.get(i);
												if (file.isDirectory()) {
													FileUtils.deleteDirectory(file);
												} else {
													FileUtils.deleteFile(file);
												}
											}
										}
										
										// UI work is posted back to the main thread. Clearing the
										// row text makes later taps do nothing until the screen
										// scans again.
										SettingActivity.this.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												dialog.dismiss();
												loadingDialog.dismiss();
												clearCacheLayout.setEndText("");
												Toast.makeText(SettingActivity.this, 
														R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
											}
										});
									}
								});
								com.qihoo.sdk.report.QHStatAgent.onEvent(SettingActivity.this, "Download004");
							}
					});
					dialog.setSecondButton(R.string.cancel, null);
					dialog.show();
				}
			}
		});
	}

	private void computeCacheSize() {
		// A fresh list is assigned on the calling thread before the background scan starts filling
		// it.
		cacheFiles = new ArrayList<File>();
		TaskUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				final String rootDir = StoragePaths.getInstance()
						.getRootPath();

				File file = new File(rootDir);
				// If the root is missing, the list stays empty and the end text is left unchanged.
				if (!file.exists() || !file.isDirectory()) {
					return;
				}

				// Whole folders are added when they exist. Under bookinfo_permanently_cache,
				// chapters and wap add only entries whose name is not a shelf record, while list
				// and offline_list add only orphaned "diskcache-" entries.
				addCacheDir(rootDir + File.separator + "log");
				addCacheDir(rootDir + File.separator + "MiPushLog");
				addCacheDir(rootDir + File.separator + "pic");
				addCacheDir(rootDir + File.separator + "cache"	+ File.separator + "bookinfo_temporarily_cache");
				addCacheDir(rootDir + File.separator + "cache"	+ File.separator + "bangdan");
				addCacheDir(rootDir + File.separator + "cache"	+ File.separator + "common");
				addCacheDir(rootDir + File.separator + "cache"	+ File.separator + "web");

				collectWapCache(rootDir + File.separator + "cache"
						+ File.separator + "bookinfo_permanently_cache"
						+ File.separator + "chapters");

				collectWapCache(rootDir + File.separator + "cache"
						+ File.separator + "bookinfo_permanently_cache"
						+ File.separator + "wap");

				collectDiskCache(rootDir + File.separator + "cache"
						+ File.separator + "bookinfo_permanently_cache"
						+ File.separator + "list");

				collectDiskCache(rootDir + File.separator + "cache"
						+ File.separator + "bookinfo_permanently_cache"
						+ File.separator + "offline_list");

				// Folder sizes are summed recursively through FileUtils and file sizes come from
				// length(). For example, a 2 MB pic folder plus a 300 KB orphaned chapter file
				// totals about 2.3 MB.
				final int count = cacheFiles.size();
				long l = 0;
				for (int i = 0; i < count; i++) {
					File f = cacheFiles.get(i);
					if (f.isDirectory()) {
						l += FileUtils.getDirectorySize(f);
					} else {
						l += f.length();
					}
				}
				final long totalSize = l;
				SettingActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The size is shown only when it is positive. Otherwise the empty text
						// turns the clear row into a no-op.
						if (totalSize <= 0) {
							clearCacheLayout.setEndText("");
						} else {
							clearCacheLayout.setEndText(FileUtils.formatSize(totalSize));
						}
					}
				});

			}
		});
	}

	// Collects "diskcache-" entries whose book is not on the bookshelf
	private void collectDiskCache(String path) {
		// For a name such as diskcache-abc, the shelf is queried with abc; replace strips the
		// prefix wherever it appears in the name.
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// listFiles returns null for a path it cannot list, so both null and empty listings
			// are skipped.
			int length = files != null ? files.length : 0;
			if (files != null && length != 0) {
				for (File f : files) {
					if (f.getName().contains("diskcache-")) {
						String tempStr = f.getName();
						tempStr = tempStr.replace("diskcache-", "");
						if (!BookshelfController.getInstance().hasRecord(
								tempStr)) {
							cacheFiles.add(f);
						}
					}
				}
			}
		}
	}

	// Collects entries whose book is not on the bookshelf
	private void collectWapCache(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			int length = files != null ? files.length : 0;
			if (files != null && length != 0) {
				for (File f : files) {
					String tempStr = f.getName();
					// The whole entry name is used as the record key, unlike collectDiskCache,
					// which strips a prefix first.
					if (!BookshelfController.getInstance().hasRecord(tempStr)) {
						cacheFiles.add(f);
					}
				}
			}
		}
	}

	/**
	 * Skips empty paths and paths that do not exist.
	 */
	private void addCacheDir(String path) {
		if (!TextUtils.isEmpty(path)) {
			File fd = new File(path);
			if (fd.exists()) {
				cacheFiles.add(fd);
			}
		}
	}

	/**
	 * Callbacks of the manual update check; each one first hides the loading view shown by the
	 * update row click.
	 */
	private UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {

		@Override
		public void onUpdateAvailable(UpdateManager.VersionInfo info) {
			hideLoading();

			Intent intent = new Intent(
					SettingActivity.this, VersionUpdateActivity.class);
			// The update manager adds the version details to the intent that opens the update
			// screen.
			intent = UpdateManager.getInstance(SettingActivity.this)
					.putUpdateExtras(intent);
			TaskUtils.launchIntent(SettingActivity.this, intent);
		}

		@Override
		public void onError(String error) {
			hideLoading();
			Toast.makeText(SettingActivity.this, error, Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onUpToDate() {
			hideLoading();
			// Clears the badge because the check found no newer version.
			updateLayout.hideBadge();
			Toast.makeText(SettingActivity.this, R.string.update_newest, Toast.LENGTH_SHORT)
					.show();
		}

	};

}
