/*
 * Converts an Android CellInfo for GSM, WCDMA, LTE or CDMA cells into plain fields and formats
 * them as a comma-separated record. Unset values are -1, and Conv maps Integer.MAX_VALUE, which
 * Android reports for an unknown identity field, to -1. valid() decides whether the ids are
 * usable, and LocationFilter.hasCellChange compares lac and cid.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

@TargetApi(18)
public class TowerInfo {
    public int mcc, mnc, lac, cid; // <MCC>,<MNC>,<LAC>,<CI>
    public int rss;
    public float lat, lng;
    /**
     * toString and valid() treat any value other than 0x67 as CDMA.
     */
    public int tpe; // 类型，GSM(0x67),cdma(0x63)
    private boolean lte;

    private int Conv(int v) {
        if (v == Integer.MAX_VALUE) return -1;
        return v;
    }

    public TowerInfo(CellInfo cellInfo) {
        // A CellInfo of any other type keeps these defaults, which valid() rejects.
        mcc = mnc = lac = cid = rss = -1;
        lat = lng = 0;
        tpe = 0x67;
        int sdkVer = Integer.valueOf(Build.VERSION.SDK_INT);

        if (cellInfo instanceof CellInfoGsm) {
            CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) cellInfo).getCellIdentity();
            tpe = 0x67;
            mcc = Conv(cellIdentityGsm.getMcc());
            mnc = Conv(cellIdentityGsm.getMnc());
            // Masking after Conv turns an unknown -1 into 65535, which valid() rejects.
            lac = Conv(cellIdentityGsm.getLac()) & 0x0000FFFF;
            cid = Conv(cellIdentityGsm.getCid()) & 0x0000FFFF;
            rss = ((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel();
        } else if (cellInfo instanceof CellInfoCdma) {
            CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
            tpe = 0x63;
            // For CDMA, mcc stays -1, mnc holds the system id, lac the network id and cid the base
            // station id, and rss is in dBm rather than ASU.
            lat = cellIdentityCdma.getLatitude();
            lng = cellIdentityCdma.getLongitude();
            mnc = Conv(cellIdentityCdma.getSystemId());
            lac = Conv(cellIdentityCdma.getNetworkId());
            cid = Conv(cellIdentityCdma.getBasestationId());
            rss = ((CellInfoCdma) cellInfo).getCellSignalStrength().getCdmaDbm();
        } else if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
            tpe = 0x67;
            mcc = Conv(cellIdentityLte.getMcc());
            mnc = Conv(cellIdentityLte.getMnc());
            lte = true;
            // LTE tac and ci are not masked, so an unknown value stays -1; lte tells toString
            // which ASU conversion to use.
            lac = Conv(cellIdentityLte.getTac());
            cid = Conv(cellIdentityLte.getCi());
            rss = ((CellInfoLte) cellInfo).getCellSignalStrength().getAsuLevel();
        }

        // This is a separate if, not another else-if; the CellInfo types are distinct, so at most
        // one branch fills the fields.
        if (sdkVer >= 18 && (cellInfo instanceof CellInfoWcdma)) {
            CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) cellInfo).getCellIdentity();
            tpe = 0x67;
            mcc = Conv(cellIdentityWcdma.getMcc());
            mnc = Conv(cellIdentityWcdma.getMnc());
            lac = Conv(cellIdentityWcdma.getLac()) & 0x0000FFFF;
            cid = Conv(cellIdentityWcdma.getCid()) & 0x0000FFFF;
            rss = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getAsuLevel();
        }
    }

    @Override
    public String toString() {
        if (tpe == 0x67) {
            // GSM/WCDMA ASU to dBm is 2 × ASU − 113, so 31 gives −51; LTE ASU to dBm is ASU − 140.
            return String.format("%d,%d,%d,%d,%d", mcc, mnc, lac, cid, lte ? rss - 140 : rss * 2 - 113);
        } else {
            //<MCC>,3,<SID>,<NID>,<BID>,<LAT>,<LON>
            return String.format("%d,3,%d,%d,%d,%.5f,%.5f", mcc, mnc, lac, cid, rss, lat, lng);
        }
    }

    public boolean valid() {
        if (tpe == 0x67) {
            // For 0x67, lac and cid must both be 1..65534; an LTE CI is not masked and may be any
            // positive 28-bit value.
            return lac > 0 && lac < 65535 && cid > 0 && (lte || cid < 65535);
        } else {
            return lac > 0 && cid > 0;
        }
    }
}
