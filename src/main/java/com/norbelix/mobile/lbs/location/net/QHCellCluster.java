/*
 * Turns Android cell readings, both legacy CellLocation/NeighboringCellInfo objects and API 17+
 * CellInfo objects, into hotspot keys, dBm signal values and QHCellHotspot records for the
 * QHCluster base class. getHotspotKey builds a comma-separated key from operator and cell ids, and
 * returns null when an id is missing or all ids are zero. getRssi takes its dBm value from a
 * SignalStrength when one is given, and otherwise from the cell itself. makeHotspot wraps the
 * cell, key, time and rssi, and attaches CDMA base-station coordinates. setMccMnc must run before
 * keys can be built for legacy cells and for CellInfoCdma, because those carry no operator code of
 * their own.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;

public class QHCellCluster extends QHCluster
{

    public CellLocation mCellLocation;
    /**
     * Operator prefix placed at the head of keys for cells that do not report mcc/mnc; while it is
     * null, getHotspotKey returns null for those cells.
     */
    private String mMccmnc;

    /** 设置mcc和mnc信息 
     */
    public void setMccMnc(String mcc)
    {
        mMccmnc = mcc;
    }

    /**
     * Maps a GSM ASU reading to dBm with dBm = 2*ASU - 113, so 31 gives -51 and 0 gives -113; 99
     * and -1 both come back as -1, the shared "unknown" result.
     */
    private int GsmSignalStrengthToDbm(int uStrength)
    {
        if (uStrength == 99)
        {
            uStrength = -1; // 99表示未知
        }
        if (uStrength != -1)
        {
            uStrength = uStrength * 2 - 113; // 转为dBm
        }
        return uStrength;
    }

    /**
     * Tries sources from most to least direct. A hidden getDbm found by reflection wins if it
     * returns anything but -1. Otherwise GSM phones prefer LTE, then TD-SCDMA, then 2G, and CDMA
     * phones compare CDMA with EVDO. Reflection failures are swallowed and leave that source at
     * -1.
     */
    private int signalStrength2Dbm(SignalStrength signalstrength)
    {
        boolean isGsm = signalstrength.isGsm();
        int dbm = -1;
        try
        {
            Method m;
            Class cl = signalstrength.getClass();
            m = cl.getDeclaredMethod("getDbm");
            if (m != null)
            {
                dbm = (Integer)m.invoke(signalstrength);
                if (dbm != -1) return dbm;
            }
        }
        catch (Exception e)
        {
        }
        
        
        int dbmGSMTD = -1;
        int dbmGSMLTE = -1;
        // Hidden getters may be absent on a device; each missing one leaves its value at -1, so
        // the selection below skips it.
        if (isGsm)
        {
            try
            {
                Method m;
                Class cl = signalstrength.getClass();
                m = cl.getDeclaredMethod("getTdScdmaDbm");
                if (m != null)
                {
                    dbmGSMTD = (Integer)m.invoke(signalstrength);
                }

            }
            catch (Exception e)
            {

            }
            Method m = null;
            Class cl = signalstrength.getClass();
            try
            {
                m = cl.getDeclaredMethod("getLteDbm");
            }
            catch (Exception e)
            {

            }
            if (m != null)
            {
                try
                {
                    dbmGSMLTE = (Integer)m.invoke(signalstrength);
                }
                catch (Exception e)
                {

                }
            }
            else
            {
                // 没有getLteDbm时，由LTE信号强度换算
                try
                {
                    m = cl.getDeclaredMethod("getLteSignalStrength");
                    if (m != null)
                    {
                        // The LTE strength goes through the GSM ASU formula, so a raw 20 becomes
                        // 2*20-113 = -73.
                        dbmGSMLTE = GsmSignalStrengthToDbm((Integer)m.invoke(signalstrength));
                    }
                }
                catch (Exception e)
                {

                }
            }
        }
        int dbmCDMA = signalstrength.getCdmaDbm();
        int dbmGsm = GsmSignalStrengthToDbm(signalstrength.getGsmSignalStrength());
        int dbmEVDO = signalstrength.getEvdoDbm();

        // Only values below -1 count as real readings here; -1 and any non-negative value fall
        // through to the next source, ending at the 2G value, which may itself be -1.
        if (isGsm)
        {
            //若lte信号有效，则取lte的；否则：若td信号有效，取td的；否则取gsm即2g的信号值
            if (dbmGSMLTE < -1)
            {
                return dbmGSMLTE;
            }
            else if (dbmGSMTD < -1)
            {
                return dbmGSMTD;
            }
            else
            {
                return dbmGsm;
            }
        }
        else
        {
            // Sometimes cannot sniff a valid CDMA or EVDO signal.

            if (dbmEVDO == -120)
            {
                // -120 is taken as "no reading" for a source, so the other source is used; if both
                // are -120 the result is -120.
                dbm = dbmCDMA;
            }
            else if (dbmCDMA == -120)
            {
                dbm = dbmEVDO;
            }
            else
            {
                // With both sources present the lower (weaker) value is kept, e.g. CDMA -85 and
                // EVDO -95 give -95.
                if (dbmCDMA < dbmEVDO)
                {
                    dbm = dbmCDMA;
                }
                else
                {
                    dbm = dbmEVDO;
                }
            }

            return dbm;
        }
    }

    /**
     * A SignalStrength in rssi takes priority over the cell. Otherwise the dBm comes from the
     * cell's own signal record. The result is -1 for a null cell, an unhandled type, a null
     * strength record, or an API level too low for the type.
     */
    @Override
    @SuppressLint("NewApi")
    public int getRssi(Object cell, Object rssi)
    {
        if (rssi != null && rssi instanceof SignalStrength)
        {
            SignalStrength signalstrength = (SignalStrength)rssi;
            return signalStrength2Dbm(signalstrength);
        }
        
        if (cell == null) return -1;

        if (cell instanceof NeighboringCellInfo)
        {
            NeighboringCellInfo neibCellInfo = (NeighboringCellInfo)cell;
            int neibRssi = neibCellInfo.getRssi();
            // GSM neighbours report ASU (0-31, 99 unknown); converted like the GSM signal strength.
            return neibRssi >= 0 ? GsmSignalStrengthToDbm(neibRssi) : neibRssi;
        }

        // CellInfo types exist from API 17 and CellInfoWcdma from API 18, hence the nested version
        // checks; on older systems these instanceof tests are never reached.
        if (Build.VERSION.SDK_INT >= 17)
        {
            if (cell instanceof CellInfoGsm)
            {
                CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm)cell).getCellSignalStrength();
                if (cellSignalStrengthGsm != null)
                {
                    return cellSignalStrengthGsm.getDbm();
                }
            }
            else if (cell instanceof CellInfoCdma)
            {
                CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma)cell).getCellSignalStrength();
                if (cellSignalStrengthCdma != null)
                {
                    return cellSignalStrengthCdma.getDbm();
                }
            }
            else if (cell instanceof CellInfoLte)
            {
                CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte)cell).getCellSignalStrength();
                if (cellSignalStrengthLte != null)
                {
                    return cellSignalStrengthLte.getDbm();
                }
            }
            else if (Build.VERSION.SDK_INT >= 18)
            {
                if (cell instanceof CellInfoWcdma) //SDK 18
                {
                    CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma)cell).getCellSignalStrength();
                    if (cellSignalStrengthWcdma != null)
                    {
                        return cellSignalStrengthWcdma.getDbm();
                    }
                }
            }

        }
        return -1;
    }

    /** 判断基站id是否有效
     * @param id
     * @return true -- 有效，false -- 无效
     */
    private static boolean isValidId(int id)
    {
        // -1 and Integer.MAX_VALUE are the values Android reports for an unavailable id, and
        // either one rejects the whole key.
        return id != -1 && id != Integer.MAX_VALUE;
    }

    /**
     * Legacy GSM and neighbour cells give prefix,lac,cid, and CDMA cells give prefix,sid,nid,bid.
     * CellInfo GSM, LTE and WCDMA cells give mcc,mnc,lac,cid from their own identity, e.g. mcc
     * 100, mnc 1, lac 4120, cid 12345 gives "100,1,4120,12345". Null is returned for a null cell,
     * an unknown type, a missing prefix where one is needed, or ids that are invalid or all zero.
     */
    @Override
    @SuppressLint("NewApi")
    public String getHotspotKey(Object cell)
    {
        String hotspotKey = null;
        if (cell == null) return hotspotKey;
        if (cell instanceof GsmCellLocation)
        {
            if (mMccmnc == null)
            {
                return hotspotKey;
            }
            GsmCellLocation gsmCellLocation = (GsmCellLocation)cell;
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            if (!isValidId(cid) || !isValidId(lac))
            {
                return hotspotKey;
            }
            // A cell whose ids are both zero is dropped; a single zero id is still accepted.
            if (cid == 0 && lac == 0)
            {//无效值过滤
                return hotspotKey;
            }
            // Only the low 16 bits of cid are kept, e.g. 0x01A2B3C4 becomes 0xB3C4 (46020).
            cid &= 0xffff;// 去除超出的0xffff位
            hotspotKey = mMccmnc + "," + lac + "," + cid;
        }
        else if (cell instanceof CdmaCellLocation)
        {
            if (mMccmnc == null)
            {
                return hotspotKey;
            }
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cell;
            int sid = cdmaCellLocation.getSystemId();
            int nid = cdmaCellLocation.getNetworkId();
            int bid = cdmaCellLocation.getBaseStationId();
            if (!isValidId(sid) || !isValidId(nid) || !isValidId(bid))
            {
                return hotspotKey;
            }
            if (sid == 0 && nid == 0 && bid == 0)
            {
                return hotspotKey;
            }
            hotspotKey = mMccmnc + "," + sid + "," + nid + "," + bid;
        }
        else if (cell instanceof NeighboringCellInfo)
        {
            if (mMccmnc == null)
            {
                return hotspotKey;
            }
            NeighboringCellInfo neibCellInfo = (NeighboringCellInfo)cell;
            int cid = neibCellInfo.getCid();
            int lac = neibCellInfo.getLac();

            if (!isValidId(cid) || !isValidId(lac))
            {
                return hotspotKey;
            }
            if (cid == 0 && lac == 0)
            {
                return hotspotKey;
            }
            cid &= 0xffff;// 去除超出的0xffff位
            hotspotKey = mMccmnc + "," + lac + "," + cid;
        }
        else if (Build.VERSION.SDK_INT >= 17)
        {
            if (cell instanceof CellInfoGsm)
            {
                CellIdentityGsm ident = ((CellInfoGsm)cell).getCellIdentity();
                int mcc = ident.getMcc();
                int mnc = ident.getMnc();
                int lac = ident.getLac();
                int cid = ident.getCid();
                if (!isValidId(mcc) || !isValidId(mnc) || !isValidId(lac) || !isValidId(cid))
                {
                    return hotspotKey;
                }
                if (cid == 0 && lac == 0)
                {
                    return hotspotKey;
                }
                cid &= 0xffff;// 去除超出的0xffff位
                hotspotKey = String.valueOf(mcc) + "," + mnc + "," + lac + "," + cid;
            }
            else if (cell instanceof CellInfoCdma)
            {
                // CellIdentityCdma has no mcc/mnc, so this branch depends on setMccMnc in the same
                // way as the legacy types.
                if (mMccmnc == null)
                {
                    return hotspotKey;
                }
                CellIdentityCdma ident = ((CellInfoCdma)cell).getCellIdentity();
                int sid = ident.getSystemId();
                int nid = ident.getNetworkId();
                int bid = ident.getBasestationId();
                if (!isValidId(sid) || !isValidId(nid) || !isValidId(bid))
                {
                    return hotspotKey;
                }
                if (sid == 0 && nid == 0 && bid == 0)
                {
                    return hotspotKey;
                }
                hotspotKey = "" + mMccmnc + "," + sid + "," + nid + "," + bid;
            }
            else if (cell instanceof CellInfoLte)
            {
                // Unlike the GSM and WCDMA branches, the LTE cell id (ci) is not masked to 16
                // bits, and the tac takes the lac position in the key.
                CellIdentityLte ident = ((CellInfoLte)cell).getCellIdentity();
                int mcc = ident.getMcc();
                int mnc = ident.getMnc();
                int lac = ident.getTac();
                int cid = ident.getCi();
                if (!isValidId(mcc) || !isValidId(mnc) || !isValidId(lac) || !isValidId(cid))
                {
                    return hotspotKey;
                }
                if (cid == 0 && lac == 0)
                {
                    return hotspotKey;
                }

                hotspotKey = String.valueOf(mcc) + "," + mnc + "," + lac + "," + cid;
            }
            else if (Build.VERSION.SDK_INT >= 18)
            {
                if (cell instanceof CellInfoWcdma)
                {
                    CellIdentityWcdma ident = ((CellInfoWcdma)cell).getCellIdentity();
                    int mcc = ident.getMcc();
                    int mnc = ident.getMnc();
                    int lac = ident.getLac();
                    int cid = ident.getCid();
                    if (!isValidId(mcc) || !isValidId(mnc) || !isValidId(lac) || !isValidId(cid))
                    {
                        return hotspotKey;
                    }
                    if (cid == 0 && lac == 0)
                    {
                        return hotspotKey;
                    }
                    cid &= 0xffff;// 去除超出的0xffff位
                    hotspotKey = String.valueOf(mcc) + "," + mnc + "," + lac + "," + cid;
                }
            }

        }
        return hotspotKey;
    }

    /**
     * Only CDMA cells get coordinates. Base-station latitude and longitude come in
     * quarter-arcsecond units and are converted by *90/1296000, so 1296000 gives 90.0 degrees and
     * 432000 gives 30.0. An unavailable coordinate (Integer.MAX_VALUE) still calls setLatlng(0,
     * 0), so every CDMA hotspot reports isCdma() as true.
     */
    @Override
    @SuppressLint("NewApi")
    public QHHotspot makeHotspot(Object cell, long time, String hotspotKey, int rssi)
    {
        QHCellHotspot hotspot = new QHCellHotspot(cell, hotspotKey, time, rssi);
        if (cell instanceof CdmaCellLocation)
        {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cell;
            int bsLat = cdmaCellLocation.getBaseStationLatitude();
            int bsLng = cdmaCellLocation.getBaseStationLongitude();
            if (bsLat == Integer.MAX_VALUE || bsLng == Integer.MAX_VALUE)
            {
                hotspot.setLatlng(0, 0);
            }
            else
            {
                double bLat = (bsLat) * 90.0 / 1296000;
                double bLng = (bsLng) * 90.0 / 1296000;
                hotspot.setLatlng(bLat, bLng);
            }
        }
        else if (Build.VERSION.SDK_INT >= 17)
        {
            if (cell instanceof CellInfoCdma)
            {
                CellIdentityCdma ident = ((CellInfoCdma)cell).getCellIdentity();
                int bsLat = ident.getLatitude();
                int bsLng = ident.getLongitude();
                if (bsLat == Integer.MAX_VALUE || bsLng == Integer.MAX_VALUE)
                {
                    hotspot.setLatlng(0, 0);
                }
                else
                {
                    double bLat = (bsLat) * 90.0 / 1296000;
                    double bLng = (bsLng) * 90.0 / 1296000;
                    hotspot.setLatlng(bLat, bLng);
                }
            }
        }
        // This runs for every CDMA cell, including cells whose coordinates were unavailable, and
        // it clears the inherited mScanHotspotInfos.
        if (hotspot.isCdma())
        {
            mScanHotspotInfos.clear();
        }
        return hotspot;
    }
}
