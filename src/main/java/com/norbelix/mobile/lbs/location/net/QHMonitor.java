/*
 * Base for hotspot monitors: subclasses report validity and the connected hotspot, and
 * getSelectedList delegates to the cluster, returning null when none is set.
 */
package com.norbelix.mobile.lbs.location.net;

import android.content.Context;

import java.util.List;

public abstract class QHMonitor
{
	protected Context mContext = null;
	protected boolean mRunning = false;
	protected QHCluster mHotspotCluster = null;
	
	public abstract boolean isValid();
	public abstract String getConnectedHotspotId();
	public abstract String getConnectedHotspotInfo();
	
	public List<QHHotspot> getSelectedList( long now )
	{
		return ( mHotspotCluster == null ) ? null: mHotspotCluster.getSelectedList( now );
	}
}
