/*
 * Lets the user write a review of one book and publish it. The caller starts it through
 * startBookReviewPublishActivity with a book id. onCreate rejects an empty id, wires the title and
 * content editors, and fills the header with the name, author and cover from the user's current
 * book meta. submit checks both fields and passes them to BookReviewManager's asynchronous
 * publish. On success the callback reports back through the activity result and closes the screen.
 * The mIsSubmitIng flag stops a second submit from starting while one is being checked or is in
 * flight.
 */
package com.zalratec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.Global;
import com.zalratec.R;
import com.zalratec.control.BookReviewManager;
import com.zalratec.modal.Book;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.BookReview;
import com.zalratec.modal.Statistic;
import com.zalratec.utils.ImageDisplayOptions;
import com.zalratec.util.StringUtils;
import com.zalratec.utils.SystemBarTintManager;
import com.utils.ReaderImageLoader;
import com.utils.Utils;

import java.util.ArrayList;

public class BookReviewPublishActivity extends Activity {
	private final static String IMG_CALLBACK_ID = "BookReviewPublishActivity";
	String mBookId;
	EditText mTitleEditor;
	EditText mContentEditor;
	View mSubmit;
	View mCancel;
	View mClearButton;
	WaitingDialog mWaitingDialog;
	AsyncTask mTask;
	/**
	 * Set while a submit is running. Every failed check in submit and both publish callbacks reset
	 * it to false, so the next tap can submit again.
	 */
	boolean mIsSubmitIng;

	ImageView mCover;
	TextView mBookName;
	TextView mAuthor;
	TextView mTitle;
	/**
	 * The id goes under the "bookid" extra, which onCreate reads back. The caller's
	 * onActivityResult receives requestCode together with the result set here.
	 */
	public static void startBookReviewPublishActivity(Activity last,String bookId,
			int requestCode) {
		Intent intent = new Intent(last, BookReviewPublishActivity.class);
		intent.putExtra("bookid", bookId);
		Utils.startActivityForResult(last, intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bookId = getIntent().getStringExtra("bookid");
		// Sets the default result, so leaving by cancel, by back or because of an invalid id
		// reports RESULT_CANCELED. Only a successful publish replaces it.
		setResult(Activity.RESULT_CANCELED);
		// Without a book id nothing can be published, so the screen closes before any layout is
		// set and the view fields are never looked up.
		if (StringUtils.isEmpty(bookId)) {
			showToast(R.string.err_invalid_path);
			Utils.finish(this);
		} else {
			mBookId = bookId;
			SystemBarTintManager.useSystemBar(this, R.color.orange);
			setContentView(R.layout.activity_book_review_publish);
			findView();
			mCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.finish(BookReviewPublishActivity.this);
				}
			});
			mSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submit();
				}
			});

			mTitleEditor.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The clear button is shown only while the title has text, and it hides again
					// once the field is emptied.
					if (s.length() == 0) {
						mClearButton.setVisibility(View.GONE);
					} else {
						mClearButton.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			mTitleEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					// The Next action on the title keyboard moves focus to the content editor.
					// Returning false for other actions leaves them to the default handling.
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						v.clearFocus();
						mContentEditor.requestFocus();
						handled = true;
					}

					return handled;
				}
			});

			mClearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mTitleEditor.setText("");
				}
			});

			// The header comes from the user's current book meta, not from mBookId. When there is
			// no meta, the header views keep their layout defaults.
			DBBookMeta meta = Global.sUserInfo.getBookMeta();
			if (meta != null) {
				mBookName.setText(meta.getName());
				mAuthor.setText(meta.getAuthor());
				ReaderImageLoader.getInstance().displayImage(meta.getCover(),
						mCover, ImageDisplayOptions.bookCoverImageOptions);
			}

			mIsSubmitIng = false;
		}
	}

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
	public void onDestroy() {
		super.onDestroy();
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
		
		Utils.finishAsyncTask(mTask);
	}

	void findView() {
		mTitle = (TextView) findViewById(R.id.actionbar_content);
		mTitleEditor = (EditText) findViewById(R.id.edit_text_title);
		mContentEditor = (EditText) findViewById(R.id.edit_text_content);
		mCancel = findViewById(R.id.text_view_cancel);
		mSubmit = findViewById(R.id.text_view_save);
		mClearButton = findViewById(R.id.img_button_clear);
		mCover = (ImageView) findViewById(R.id.img_view_cover);
		mBookName = (TextView) findViewById(R.id.text_view_book_name);
		mAuthor = (TextView) findViewById(R.id.text_view_book_author);
	}

	/**
	 * The title must be 1 to 20 characters and the content 1 to 30000. For example, a 21-character
	 * title shows the too-long toast, focuses the title again and clears the flag so the user can
	 * retry.
	 */
	void submit() {
		if (!mIsSubmitIng) {
			mIsSubmitIng = true;
			String title = mTitleEditor.getText().toString();
			if (title.length() == 0) {
				showToast(R.string.err_title_empty);
				mTitleEditor.requestFocus();
				mIsSubmitIng = false;
			} else if (title.length() > 20) {
				showToast(R.string.err_title_too_long);
				mTitleEditor.requestFocus();
				mIsSubmitIng = false;
			} else {
				final String content = mContentEditor.getText().toString();
				if (content.length() == 0) {
					showToast(R.string.err_content_empty);
					mContentEditor.requestFocus();
					mIsSubmitIng = false;
				} else if (content.length() > 30000) {
					showToast(R.string.err_content_too_long);
					mContentEditor.requestFocus();
					mIsSubmitIng = false;
				} else {
					if (mWaitingDialog != null) {
						mWaitingDialog.show();
					}
					// Ends any earlier publish task before starting a new one, so only the latest
					// request's callback acts on this screen.
					Utils.finishAsyncTask(mTask);
					mTask = BookReviewManager.getInstance().aysncPublishBookReview(mBookId,title, content,
							new BookReviewManager.PublishCallback() {

								@Override
								public void success(ArrayList<BookReview> data) {
									showToast(R.string.publish_suc);
									// RESULT_FIRST_USER has the value 1, which BookReviewsActivity
									// checks to refresh its list. It is set before finish so that
									// the caller receives it.
									setResult(Activity.RESULT_FIRST_USER);
									Statistic.getInstance().addStatisticItem(
											"static-item-publish");
									com.zalratec.control.TaskManager.getInstance().refreshTask(4);
									Utils.finish(BookReviewPublishActivity.this);

									if (mWaitingDialog != null) {
										mWaitingDialog.hide();
									}
									mIsSubmitIng = false;
								}

								@Override
								public void failure(String err) {
									// Every publish failure shows the generic busy message instead
									// of err. The screen stays open with the user's text kept for
									// another try.
									showToast(R.string.err_busy);
									if (mWaitingDialog != null) {
										mWaitingDialog.hide();
									}
									mIsSubmitIng = false;
								}
							});
				}
			}
		}
	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
