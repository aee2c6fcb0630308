/*
 * Contract for a panel placed in the reading view. attachTo adds it to a parent, and the lifecycle
 * callbacks follow the host's pause, resume and detach. The remaining methods show or hide it and
 * set its title, status, loading, checked and selected state.
 */
package com.zalratec.activity.readview;

import android.view.ViewGroup;

import com.zalratec.modal.CacheJob;

public interface ReadViewPanel {

	public abstract void attachTo(ViewGroup parent);

	public abstract void onPause();
	public abstract void onResume();
	public abstract void onDetach();

	public abstract void show();

	public abstract void hide();

	public abstract void hideFloatIcon();

	public abstract int getProgress();

	public abstract void setTitle(String chapterName);
	public abstract void updateStatus(int status, CacheJob.Status cacheStatus);
	public abstract void setLoading(boolean b);
	public abstract void setChecked(boolean b);
	public abstract void setSelected(boolean b);
	
	
	public abstract void clear();
	public abstract void reset();
	
	public abstract void release();
	public abstract String getTag();
}
