/*
 * Shows up to four tags for one book and lets a logged-in user add, like or delete them through
 * server posts. showTags fills four fixed TagItemView slots from the shared tags list, in either
 * view mode or edit mode, and wires the mode toggle and the add button. In edit mode, tapping a
 * tag opens a dialog whose like and delete actions post to the server; the add dialog validates
 * the name before posting. Each reply goes through checkResponse, and on success the tags list is
 * changed in place and showTags runs again. Every request sends bookId, so setBookId must be
 * called before any of these actions.
 */
package com.zalratec.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.booklist.BookTagActivity;
import com.zalratec.control.UserManager;
import com.zalratec.dialog.DialogHelper;
import com.zalratec.dialog.InputDialog;
import com.zalratec.dialog.WarningDialog;
import com.zalratec.modal.Tag;
import com.zalratec.uc.UCAccountLoader;
import com.zalratec.util.StringUtils;
import com.utils.HttpClient;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class BookInfoTagView extends LinearLayout {
	private Context context;

	private View tagContainer;
	private TextView noTagView;
	private TextView editButton;
	private TextView addTagButton;

	/**
	 * Four slots taken from the layout in findViews; slot i shows tags.get(i).
	 */
	private TagItemView[] tagItems;
	private List<Tag> tags;

	private WarningDialog editTagDialog;

	/**
	 * Tags liked while this view lives. suggestTag refuses a second like for any tag already in
	 * this set.
	 */
	private HashSet<Tag> suggestedTags;// 已经点赞的标签

	private String bookId;

	public BookInfoTagView(Context context) {
		this(context, null);
	}

	public BookInfoTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * findViews must run after the inflate, because it looks up children of the inflated layout.
	 */
	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.layout_book_info_tag, this,
				true);
		findViews();
		suggestedTags = new HashSet<Tag>();
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * Rebuilds the whole display each time; it runs again after every mode toggle, add and delete.
	 * In edit mode the tag area is shown even with no tags, so the add button stays reachable.
	 * Example: 2 tags in edit mode show slots 0 and 1, hide slots 2 and 3, and show the add button
	 * because 2 < 4.
	 */
	public void showTags(final List<Tag> tags, final boolean isEditType) {
		this.tags = tags;

		if (isEditType || tags != null && tags.size() != 0) {
			noTagView.setVisibility(View.GONE);
			tagContainer.setVisibility(View.VISIBLE);

			int size = tags == null ? 0 : tags.size();
			// The list must hold at most four tags, since only four slots exist.
			for (int i = 0; i < size; ++i) {
				tagItems[i].setVisibility(View.VISIBLE);
				if (isEditType) {
					// The index is copied into a final local so the anonymous listener can capture
					// it.
					final int finalI = i;
					tagItems[i].setTag(tags.get(i).name, TagItemView.TYPE_EDIT, new OnClickListener() {
						@Override
						public void onClick(View view) {
							showEditTagDialog(finalI);
						}
					});
				} else {
					final int finalI = i;
					tagItems[i].setTag(tags.get(i).name, TagItemView.TYPE_DEFAULT, new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The view's context must be an Activity for this cast to succeed.
							BookTagActivity.start((Activity) context, tags.get(finalI).name);
							QHStatAgent.onEvent(context, "biaoqian001");
						}
					});
				}
			}

			// Hides the unused slots so tags from an earlier, longer render don't stay on screen.
			for (int i = size; i < 4; ++i) {
				tagItems[i].setVisibility(View.GONE);
			}

			if (isEditType && size < 4) {
				addTagButton.setVisibility(View.VISIBLE);
			} else {
				addTagButton.setVisibility(View.GONE);
			}

		} else {
			noTagView.setVisibility(View.VISIBLE);
			tagContainer.setVisibility(View.GONE);
		}

		editButton.setText(isEditType ? R.string.done : R.string.edit);
		// The listener captures this call's isEditType, so each click flips the mode and
		// re-renders. Leaving view mode logs biaoqian002, and leaving edit mode logs biaoqian006.
		// A user who is not logged in is sent to login instead.
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (UserManager.getInstance().getPersonalInfo().isLogin()) {
					showTags(tags, !isEditType);
					if (isEditType) {
						QHStatAgent.onEvent(context, "biaoqian006");
					} else {
						QHStatAgent.onEvent(context, "biaoqian002");
					}
				} else {
					UCAccountLoader.startLogin(context, null);
				}
			}
		});

		addTagButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddTagDialog();
			}
		});
	}

	/**
	 * Builds a new dialog on every open and keeps it in editTagDialog, so the server callbacks can
	 * dismiss it. The like and delete actions use the position captured here.
	 */
	private void showEditTagDialog(final int position) {
		final Tag tag = tags.get(position);
		editTagDialog = new WarningDialog(context);
		editTagDialog.setContentView(R.layout.dialog_edit_tag);
		editTagDialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				editTagDialog.dismiss();
			}
		});
		((TextView) editTagDialog.findViewById(R.id.tag_name)).setText(tag.name);
		((TextView) editTagDialog.findViewById(R.id.edit_tag_suggest)).setText("赞 " + tag.likes);

		((TextView) editTagDialog.findViewById(R.id.edit_tag_suggest)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				suggestTag(position);
			}
		});

		editTagDialog.findViewById(R.id.edit_tag_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteTag(position);
			}
		});

		editTagDialog.show();
	}

	/**
	 * A name is accepted only if it has 2 to 4 characters, passes StringUtils.isValid and is not
	 * already in the list. Example: "abcde" shows edit_alert_2 and keeps the dialog open. An
	 * accepted name starts addTag, and returning true lets the input dialog proceed.
	 */
	private void showAddTagDialog() {
		DialogHelper.showInput(context, new InputDialog.InputValidator() {
			@Override
			public boolean validate(final String tagName) {
				if (TextUtils.isEmpty(tagName) || tagName.length() < 2) {
					showToast(R.string.edit_alert_1);
					return false;
				} else if (tagName.length() > 4) {
					showToast(R.string.edit_alert_2);
					return false;
				} else if (!StringUtils.isValid(tagName)) {
					showToast(R.string.edit_alert_3);
					return false;
				} else if (containsTag(tagName)) {
					showToast(R.string.edit_alert_5);
					return false;
				}
				addTag(tagName);
				return true;
			}
		});
	}

	/**
	 * Posts the book id and new name; on success it appends a Tag carrying only that name and
	 * re-renders in edit mode.
	 */
	private void addTag(final String tagName) {
		String url = UrlConfigManager.getInstance().getEncodedUrl(UrlConfigManager.ADD_BOOK_TAG_URL);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", bookId);
		params.put("name", tagName);
		HttpClient.getInstance().post(context, url, params, new HttpClient.HttpCallback() {
			@Override
			public void onSuccess(String data) {
				if (checkResponse(data)) {
					if (editTagDialog != null && editTagDialog.isShowing()) {
						editTagDialog.dismiss();
					}

					Tag tag = new Tag();
					tag.name = tagName;
					// tags may still be null when the view first showed no tags.
					if (tags == null) {
						tags = new ArrayList<Tag>();
					}
					tags.add(tag);

					showTags(tags, true);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				showToast(R.string.add_tag_failed);
			}
		});
		// Logged as soon as the request is sent, whatever its outcome.
		QHStatAgent.onEvent(context, "biaoqian005");
	}

	/**
	 * Posts a like for the tag at position unless this view already liked it. On success the likes
	 * count of that same Tag object goes up by one, the dialog closes and the tag is remembered.
	 */
	private void suggestTag(final int position) {
		final Tag tag = tags.get(position);
		if (suggestedTags.contains(tag)) {
			showToast(R.string.tag_already_suggest);
		} else {
			String url = UrlConfigManager.getInstance().getEncodedUrl(UrlConfigManager.LIKE_BOOK_TAG_URL);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "1");
			params.put("id", bookId);
			params.put("name", tag.name);
			HttpClient.getInstance().post(context, url, params, new HttpClient.HttpCallback() {
				@Override
				public void onSuccess(String data) {
					if (checkResponse(data)) {
						showToast(R.string.suggest_tag_success);

						// newTag is the same object as tag, so the count change is already in the
						// list before set() runs.
						Tag newTag = tag;
						newTag.likes += 1;
						tags.set(position, newTag);

						if (editTagDialog != null && editTagDialog.isShowing()) {
							editTagDialog.dismiss();
						}

						suggestedTags.add(newTag);
					}
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					showToast(R.string.suggest_tag_failed);
				}
			});
			QHStatAgent.onEvent(context, "biaoqian003");
		}
	}

	/**
	 * Deletes by the position captured when the dialog opened. On success the tag leaves the list
	 * and the view re-renders in edit mode.
	 */
	private void deleteTag(final int position) {
		final Tag tag = tags.get(position);
		String url = UrlConfigManager.getInstance().getEncodedUrl(UrlConfigManager.DELETE_BOOK_TAG_URL);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", bookId);
		params.put("name", tag.name);
		HttpClient.getInstance().post(context, url, params, new HttpClient.HttpCallback() {
			@Override
			public void onSuccess(String data) {
				if (checkResponse(data)) {
					tags.remove(position);
					showTags(tags, true);

					if (editTagDialog != null && editTagDialog.isShowing()) {
						editTagDialog.dismiss();
					}

					showToast(R.string.delete_tag_success);
				}
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				showToast(R.string.delete_tag_failed);
			}
		});
		QHStatAgent.onEvent(context, "biaoqian004");
	}

	/**
	 * Returns true only when the reply's errno is 0. Any other errno shows data.message as a
	 * toast, or the default text if the message is blank. Invalid JSON, a missing errno or a
	 * missing data object fall back to the default text. Example:
	 * {"errno":3,"data":{"message":""}} shows the default text and returns false. Because the
	 * toast is shown here, callers do nothing more on failure.
	 */
	private boolean checkResponse(String data) {
		String errorMsg = "未知错误";
		try {
			LogUtils.debug("checkResponseSuccess", "data:" + data);
			JSONObject jsonObject = new JSONObject(data);
			int errno = jsonObject.getInt("errno");
			if (errno == 0) {
				return true;
			} else {
				errorMsg = jsonObject.getJSONObject("data").optString("message");
				if (TextUtils.isEmpty(errorMsg)) {
					errorMsg = "未知错误";
				}
			}
		} catch (Exception e) {
			errorMsg = "未知错误";
		}

		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Exact, case-sensitive match on the name; an empty or null list contains nothing.
	 */
	private boolean containsTag(String tagName) {
		if (tags == null || tags.size() == 0) {
			return false;
		}

		for (int i = 0; i < tags.size(); ++i) {
			if (tagName.equals(tags.get(i).name)) {
				return true;
			}
		}

		return false;
	}

	private void showToast(int stringId) {
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The add button is the layout's fifth tag view. The array size of four must match the
	 * hard-coded 4 in showTags.
	 */
	private void findViews() {
		noTagView = (TextView) findViewById(R.id.tv_no_tag);
		tagContainer = findViewById(R.id.tag_container);
		editButton = (TextView) findViewById(R.id.tv_tag_btn);
		addTagButton = (TextView) findViewById(R.id.tv_tag_5);

		tagItems = new TagItemView[4];
		tagItems[0] = (TagItemView) findViewById(R.id.tag_1);
		tagItems[1] = (TagItemView) findViewById(R.id.tag_2);
		tagItems[2] = (TagItemView) findViewById(R.id.tag_3);
		tagItems[3] = (TagItemView) findViewById(R.id.tag_4);
	}
}
