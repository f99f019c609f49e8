/*
 * Handles a signal-strength update after CellCollector registers it, for when the modern cell list
 * could not be used. It converts the GSM reading to dBm on the collector, reads the serving cell
 * from the legacy location API and the neighbour cells, and builds each entry through the
 * collector's createCellJson. It then saves the entries and notifies through the collector, and
 * unregisters itself, so each registration produces one round of data. State is shared through the
 * collector's telephony manager and signal strength fields.
 */
package cn.jiguang.cellinfo;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jiguang.log.Logger;

import java.util.List;

import org.json.JSONArray;

import android.telephony.NeighboringCellInfo;

final class SignalStrengthListener extends PhoneStateListener
{
  /**
   * Supplies the telephony manager and receives the signal strength, the saved cells and the
   * finishing callback.
   */
  final CellCollector collector;

  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "" };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  // Each character is XOR-masked with a key that repeats every five positions
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 24;
          break;
        case 1:
          mask = 91;
          break;
        case 2:
          mask = 30;
          break;
        case 3:
          mask = 9;
          break;
        default:
          mask = 95;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public SignalStrengthListener(CellCollector collector)
  {
    this.collector = collector;
  }

  @Override
  public final void onSignalStrengthsChanged(SignalStrength paramSignalStrength)
  {
    // Worked example for the conversion below: a GSM reading of 20 gives -113 + 2 * 20 = -73 dBm,
    // which the serving-cell entry then uses.
    super.onSignalStrengthsChanged(paramSignalStrength);
    // ASU reading converted to dBm, as for the neighbouring cells below
    this.collector.signalStrength = -113 + 2 * paramSignalStrength.getGsmSignalStrength();
    // The serving cell here comes from the legacy location API and is not passed through
    // createCellInfo's id range check.
    JSONArray cellsJSONArray = new JSONArray();
    CellLocation cellLocation = null;
    try {
      cellLocation = this.collector.telephonyManager.getCellLocation();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // With no location, nothing is saved and the callback is not called from here; the listener is
    // still unregistered at the end.
    if (cellLocation != null) {
      try{

        if ((cellLocation instanceof GsmCellLocation)){
          GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
          int cid = gsmCellLocation.getCid();
          int lac = gsmCellLocation.getLac();
          cellsJSONArray.put(collector.createCellJson(collector.signalStrength, cid, lac));
        }else if ((cellLocation instanceof CdmaCellLocation)){
          CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
          int baseStationId = cdmaCellLocation.getBaseStationId();
          int networkId = cdmaCellLocation.getNetworkId();
          cellsJSONArray.put(collector.createCellJson(collector.signalStrength, baseStationId, networkId));

        }
      }catch (Exception e){
        e.printStackTrace();
      }

      List<NeighboringCellInfo> neighboringCellInfoList = null;
      try {
        neighboringCellInfoList = collector.telephonyManager.getNeighboringCellInfo();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // A null list, or a failure reading it, leaves only the serving cell, if one was found.
      if(null != neighboringCellInfoList){
        for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfoList) {
          // ASU reading converted to dBm
          int signalStrength = -113 + 2 * neighboringCellInfo.getRssi();
          // Example: an rssi of 15 gives -113 + 30 = -83 dBm; neighbours with a cid of 65535 or
          // more are skipped.
          int cid = neighboringCellInfo.getCid();
          int lac = neighboringCellInfo.getLac();
          if (cid >= 65535)
            continue;
          cellsJSONArray.put(collector.createCellJson(signalStrength, cid, lac));
        }
      }
      // saveCells drops repeats, such as a neighbour entry whose text matches the serving cell's
      // entry.
      collector.saveCells(cellsJSONArray);
      collector.notifyCallback();
    }

    Logger.warn(STRINGS[0], new StringBuilder(STRINGS[1]).append(collector.signalStrength).toString());
    // Unregistering here means later signal changes no longer trigger collection.
    collector.stopListening();
  }
}
