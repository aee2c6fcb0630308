/*
 * Holds copies of the most recent capacity locations, oldest first. Once full, it reuses the
 * oldest object instead of allocating a new one.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.SuppressLint;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.LinkedList;
import java.util.List;

public class QHCircleArray {
	private final List<QHLocation> list;
	private int capacity = 20;

	public QHCircleArray(int capacity_) {
		capacity = capacity_;
		list = new LinkedList<QHLocation>();
	}

	public void add(QHLocation data) {
		QHLocation e = null;
		if (list.size() >= capacity) {
			e = list.remove(0);
			e.set(data);
		} else {
			e = new QHLocation(data);
		}
		list.add(e);
	}

	public QHLocation getLast() {
		return list.size() > 0 ? list.get(list.size() - 1) : null;
	}

	@SuppressLint("NewApi")
	public QHLocation getTimeAgo(long time) {
		long now = QHUtil.elapsedRealtimeNanos();		
		for(QHLocation location: list) {
			long span = now - location.getElapsedRealtimeNanos();
			// Returns the oldest stored fix whose age is positive and under time milliseconds;
			// entries that are too old or newer than now are skipped.
			if (span < QHUtil.MILLI_TO_NANO * time && span > 0) {
				return location;
			}
		}
		return null;
	}
}
