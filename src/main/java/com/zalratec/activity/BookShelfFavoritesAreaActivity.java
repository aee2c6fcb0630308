package com.zalratec.activity;

import com.zalratec.R;

/**
 * The favorites area (2) of the shelf, listed as the fat area is.
 */
public class BookShelfFavoritesAreaActivity extends BookShelfFatAreaActivity {
	{
		mArea = 2;
		mTitleRes = R.string.bookshelf_cangjing_area_title;
	}
}
