package com.zalratec.widget;

import android.widget.BaseAdapter;

/** The base of the list adapters of the nearby and top list screens; each keeps its own data. */
public abstract class BaseListAdapter extends BaseAdapter {
}
