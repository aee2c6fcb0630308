/*
 * Hosts a whole-web search screen with one input area and four fragments stacked in one container:
 * an outline shown when the input is empty, live suggestions while typing, in-app results, and
 * per-site book results. Typing in the bottom input drives the text watcher, which switches
 * between the outline and suggestions. Submitting runs doSearch, which either fills the result
 * fragment or opens a web view, depending on the persisted engine choice. Each show method records
 * currentFragmentIndex (0 outline, 1 suggest, 2 results, 3 per-site results), which back handling
 * and state saving read. It also swaps between the large header with the bottom input and the
 * compact bar with the top input, copying the text across.
 */
package com.zalratec.activity.searchall;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.qihoo.sdk.report.QHStatAgent;
import com.zalratec.activity.ActionBar;
import com.zalratec.activity.BaseActivity;
import com.zalratec.activity.SearchSuggestFragment;
import com.zalratec.control.ConfigManager;
import com.zalratec.util.StringUtils;
import com.zalratec.modal.Book.BookMeta;
import com.zalratec.widget.SimpleActionBar;
import com.utils.TaskUtils;

import java.util.ArrayList;

import qihoo.cn.searchtrans.SiteInfoResult;

/**
 * Activity that owns the fragments, the two input bars and the engine toggle, and routes clicks
 * and the back key through one handler.
 */
public class SearchAllActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener
{
	private ImageButton backButton;

	@AutoFind(viewId = R.id.action_bar)
	private SimpleActionBar actionBar;
	private EditText searchInput;
	private TextView submitButton;
	private ImageButton clearButton;

	private EditText searchInputTop;
	private TextView submitTopButton;
	private ImageButton clearTopButton;

	@AutoFind(viewId = R.id.search_all_head)
	private View searchHead;
	@AutoFind(viewId = R.id.layout_search_bar)
	private View searchBar;

	@AutoFind(viewId = R.id.search_all_icon)
	private ImageView engineIcon;
	@AutoFind(viewId = R.id.search_all_text)
	private TextView engineText;
	@AutoFind(viewId = R.id.search_all_change)
	private TextView switchButton;
	@AutoFind(viewId = R.id.ad_hint)
	private TextView adHint;

	private SearchAllResultFragment resultFragment;
	private SearchAllBdResultFragment bdResultFragment;
	private SearchSuggestFragment suggestFragment;
	private SearchAllOutlineFragment outlineFragment;
	/**
	 * Index of the fragment last shown: 0 outline, 1 suggestions, 2 results, 3 per-site results;
	 * saved across recreation and read by handleBack.
	 */
	private int currentFragmentIndex = 0;
	private int fragmentContainerId;

	/**
	 * Cached engine choice read from ConfigManager; value 1 keeps searches inside this screen and
	 * any other value opens SearchAllWebViewActivity.
	 */
	private int searchEngine = 0;
	/**
	 * Book passed in the launch intent, consumed once by onResume; it stays null after recreation
	 * so the search is not repeated on rotation.
	 */
	private BookMeta pendingBook;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_all);
		ActionBar.bindHeader(this, getString(R.string.search_whole_network));
		// Views must be looked up before bindListeners attaches to them, and the fragment fields
		// are filled before any user input can reach the text watcher.
		initViews();
		bindListeners();
		initFragments(savedInstanceState);
		updateSearchEngine(false);
	}

	/**
	 * Reuses fragments the manager restored by tag after recreation and creates only the missing
	 * ones, so duplicates are never stacked in the container.
	 */
	private void initFragments(Bundle savedInstanceState)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		resultFragment = (SearchAllResultFragment) fm.findFragmentByTag("search");
		if (resultFragment == null)
		{
			resultFragment = new SearchAllResultFragment();
			ft.add(fragmentContainerId, resultFragment, "search");
		}
		suggestFragment = (SearchSuggestFragment) fm.findFragmentByTag("suggest");
		if (suggestFragment == null)
		{
			suggestFragment = new SearchSuggestFragment();
			ft.add(fragmentContainerId, suggestFragment, "suggest");
		}
		outlineFragment = (SearchAllOutlineFragment) fm.findFragmentByTag("outline");
		if (outlineFragment == null)
		{
			outlineFragment = new SearchAllOutlineFragment();
			ft.add(fragmentContainerId, outlineFragment, "outline");
		}
		bdResultFragment = (SearchAllBdResultFragment) fm.findFragmentByTag("bd");
		if (bdResultFragment == null)
		{
			bdResultFragment = new SearchAllBdResultFragment();
			ft.add(fragmentContainerId, bdResultFragment, "bd");
		}
		pendingBook = savedInstanceState == null ? (BookMeta) getIntent().getSerializableExtra("search_book") : null;
		// On a fresh start, every fragment except the outline is hidden, so the outline is what
		// appears first.
		if (savedInstanceState == null)
		{
			ft.hide(resultFragment);
			ft.hide(suggestFragment);
			ft.hide(bdResultFragment);
			ft.commit();
		}
	}

	@Override
	protected void onResume()
	{
		// Setting the text fires the watcher, which shows suggestions; the following branch then
		// replaces them with per-site results or launches the web view. Clearing the field
		// afterward makes later resumes do nothing.
		if (pendingBook != null)
		{
			searchInput.setText(pendingBook.name);
			if (searchEngine == 1)
			{
				showBdResults(pendingBook, null);
			}
			else
			{
				SearchAllWebViewActivity.launchSearch(this, pendingBook.name);
			}
			pendingBook = null;
		}
		super.onResume();
	}

	private void initViews()
	{
		searchInput = (EditText) findViewById(R.id.searchView);
		submitButton = (TextView) findViewById(R.id.button_submit);
		clearButton = (ImageButton) findViewById(R.id.img_button_clear);
		searchInputTop = (EditText) findViewById(R.id.searchView_top);
		submitTopButton = (TextView) findViewById(R.id.button_submit_top);
		clearTopButton = (ImageButton) findViewById(R.id.img_button_clear_top);
		fragmentContainerId = R.id.frame_layout;
		backButton = (ImageButton) findViewById(R.id.button_back);
	}

	private void bindListeners()
	{
		// 输入框的响应
		searchInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// An empty field returns to the outline and hides the clear button; any text sends
				// the query to the suggest fragment and shows it.
				if (s.length() == 0)
				{
					showOutlineFragment();
					clearButton.setVisibility(View.GONE);
				}
				else
				{
					suggestFragment.onQueryChanged(s.toString(), 0);
					showSuggestFragment();
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// -1 selects the bottom input; the top bar's listener passes 100 to read its
					// own field instead.
					SearchAllActivity.this.doSearch(-1);
					result = true;
				}
				return result;
			}
		});
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

		searchInputTop.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					SearchAllActivity.this.doSearch(100);
					result = true;
				}
				return result;
			}
		});
		submitTopButton.setOnClickListener(this);
		clearTopButton.setOnClickListener(this);
		switchButton.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("CurFragmentIndex", currentFragmentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Both result states re-run the search from the bottom input rather than restoring the
		// exact list, and they use whatever engine is currently configured.
		switch (savedInstanceState.getInt("CurFragmentIndex", 0))
		{
		case 0:
			showOutlineFragment();
			break;
		case 1:
			showSuggestFragment();
			break;
		case 3:
		case 2:
			doSearch(-1);
			break;
		}
	}

	// 校验关键字后按当前搜索引擎执行搜索，type 为 100 时取顶部输入框的内容
	private void doSearch(int type)
	{
		// Validation runs in order: empty raw text, then empty after normalization, then more than
		// 15 characters after normalization (16 is rejected, 15 accepted). Only text that passes
		// all three is searched.
		String keyword = StringUtils.normalize(type == 100 ? searchInputTop.getText().toString() : searchInput.getText().toString());
		if (StringUtils.isEmpty(type == 100 ? searchInputTop.getText() : searchInput.getText()))
		{
			Toast.makeText(this, R.string.search_err_empty, Toast.LENGTH_SHORT).show();
		}
		else if (StringUtils.isEmpty(keyword))
		{
			Toast.makeText(this, getString(R.string.search_err_empty), Toast.LENGTH_SHORT).show();
		}
		else if (keyword.length() > 15)
		{
			Toast.makeText(this, getString(R.string.search_err_too_long), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (searchEngine == 1)
			{
				// Engine 1 searches in place and swaps to the compact top bar; the other engine
				// leaves this screen for a web view and records a different statistics event.
				resultFragment.search(keyword);
				showResultFragment();
				hideKeyboard();
				QHStatAgent.onEvent(this, "bdsearch001");
			}
			else
			{
				SearchAllWebViewActivity.launchSearch(this, keyword);
				QHStatAgent.onEvent(this, "360search001");
			}
		}
	}

	private void showResultFragment()
	{
		// Skips fragment work once the activity is finishing or flagged destroyed.
		// commitAllowingStateLoss lets the switch still run if it happens after state has been
		// saved.
		if (isFinishing() || destroyed)
		{
			return;
		}
		currentFragmentIndex = 2;
		if (!resultFragment.isVisible())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(suggestFragment);
			ft.hide(outlineFragment);
			ft.hide(bdResultFragment);
			ft.show(resultFragment);
			ft.commitAllowingStateLoss();
		}
		// Moving to the compact bar copies the bottom input's text into the top input.
		switchTopBar(true);
		adHint.setVisibility(View.GONE);
	}

	private void showSuggestFragment()
	{
		if (isFinishing() || destroyed)
		{
			return;
		}
		currentFragmentIndex = 1;
		if (!suggestFragment.isVisible())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(resultFragment);
			ft.hide(outlineFragment);
			ft.hide(bdResultFragment);
			ft.show(suggestFragment);
			ft.commitAllowingStateLoss();
		}
		// Returning to the large header copies the top text back into the bottom input, and that
		// fires the text watcher again.
		switchTopBar(false);
		adHint.setVisibility(View.VISIBLE);
	}

	private void showOutlineFragment()
	{
		if (isFinishing() || destroyed)
		{
			return;
		}
		currentFragmentIndex = 0;
		if (!outlineFragment.isVisible())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(resultFragment);
			ft.hide(suggestFragment);
			ft.hide(bdResultFragment);
			ft.show(outlineFragment);
			ft.commitAllowingStateLoss();
		}
		switchTopBar(false);
		adHint.setVisibility(View.VISIBLE);
	}

	/**
	 * Public entry used by onResume, and by any holder of the activity, to show per-site results
	 * for a book; passing null results makes the fragment fetch them itself.
	 */
	public void showBdResults(BookMeta book, ArrayList<SiteInfoResult> results)
	{
		if (isFinishing() || destroyed)
		{
			return;
		}
		currentFragmentIndex = 3;
		if (!bdResultFragment.isVisible())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(resultFragment);
			ft.hide(suggestFragment);
			ft.hide(outlineFragment);
			ft.show(bdResultFragment);
			ft.commitAllowingStateLoss();
		}
		bdResultFragment.searchBook(book, results);
		switchTopBar(true);
		adHint.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.button_back:
			handleBack();
			break;

		case R.id.img_button_clear:
			searchInput.setText("");
			break;

		case R.id.button_submit:
			submitSearch(-1);
			break;

		case R.id.search_all_change:
			// The engine can only be toggled while TaskUtils reports it unlocked; otherwise a
			// toast explains why nothing changed.
			if (!TaskUtils.isSearchChangeLocked())
			{
				updateSearchEngine(true);
			}
			else
			{
				Toast.makeText(this, R.string.search_all_change_alert, Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.img_button_clear_top:
			searchInputTop.setText("");
			break;

		case R.id.button_submit_top:
			submitSearch(100);
			break;
		}
	}

	/**
	 * setKeyword triggers the text watcher, which shows suggestions, before doSearch decides the
	 * final screen; type follows doSearch's 100-means-top rule.
	 */
	public void setKeywordAndSearch(String keyword, int type)
	{
		setKeyword(keyword);
		doSearch(type);
	}

	public void setKeyword(String keyword)
	{
		searchInput.setText(keyword);
		// Places the cursor after the inserted text.
		searchInput.setSelection(searchInput.getText().length());
	}

	private void submitSearch(int type)
	{
		// Pre-check with its own empty-content message; doSearch repeats its own checks afterward.
		if (StringUtils.isEmpty(type == 100 ? searchInputTop.getText() : searchInput.getText()))
		{
			Toast.makeText(this, getString(R.string.err_content_empty), Toast.LENGTH_SHORT).show();
		}
		else
		{
			doSearch(type);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		hideKeyboard();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		hideKeyboard();
		return false;
	}

	public void hideKeyboard()
	{
		// Hides the keyboard only when the window's soft input mode is unspecified and a focused
		// view exists to provide the window token.
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
		{
			if (getCurrentFocus() != null)
			{
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void handleBack()
	{
		// From results, clearing both inputs lets the watcher on the bottom field fall back to the
		// outline. Trace: the top field is cleared, then the bottom field, so the watcher runs
		// showOutlineFragment, and switchTopBar(false) copies the empty top text down.
		if (currentFragmentIndex == 2)
		{
			searchInputTop.setText("");
			searchInput.setText("");
		}
		else if (currentFragmentIndex == 3)
		{
			// From per-site results, back returns to the in-app result list instead of leaving.
			showResultFragment();
		}
		else
		{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the back key so every back press goes through handleBack's fragment-aware
		// steps.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			handleBack();
			return true;
		}
		// Other keys go to super.onKeyDown.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * true shows the compact search bar and hides the header and action bar; false restores them.
	 * The visibility check avoids copying text when that bar is already showing.
	 */
	private void switchTopBar(boolean b)
	{
		if (b)
		{
			if (searchBar.getVisibility() != View.VISIBLE)
			{
				searchHead.setVisibility(View.GONE);
				actionBar.setVisibility(View.GONE);
				searchBar.setVisibility(View.VISIBLE);
				searchInputTop.setText(searchInput.getText().toString());
			}
		}
		else
		{
			if (searchHead.getVisibility() != View.VISIBLE)
			{
				searchHead.setVisibility(View.VISIBLE);
				actionBar.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.GONE);
				searchInput.setText(searchInputTop.getText().toString());
			}
		}
	}

	private void updateSearchEngine(boolean change)
	{
		// Reloads the stored choice first, so a toggle flips the persisted value: 0 becomes 1, and
		// any other value becomes 0. The new value is written back before the labels are
		// refreshed.
		searchEngine = ConfigManager.getSearchAllType();
		if (change)
		{
			if (searchEngine == 0)
			{
				searchEngine = 1;
				ConfigManager.setSearchAllType(1);
			}
			else
			{
				searchEngine = 0;
				ConfigManager.setSearchAllType(0);
			}
		}
		// 0 selects the first icon and label set; any other value selects the second.
		boolean is360 = searchEngine == 0;
		engineIcon.setImageResource(is360 ? R.drawable.icon_360 : R.drawable.icon_baidu);
		engineText.setText(is360 ? "360搜索" : "百度");
		switchButton.setText(is360 ? "切换百度" : "切换360");
	}
}
