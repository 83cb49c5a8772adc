/*
 * Abstract base for an IMS calling client's per-variant behaviour: many hooks return null, false
 * or an empty value and are meant to be overridden, and four methods must be supplied by each
 * subclass. The concrete logic here covers several jobs: normalizing a dialed number through three
 * tables built in the constructor, building the ongoing call notification, saving a call record,
 * broadcasting phone-state and heads-up intents limited to this app's package, and deciding
 * whether to bring the call activity to the front. State shared between these methods lives in
 * SpitzApplication service-object slots. Slot 15 holds the heads-up flag, written by
 * setHeadsUpNotificationActive and read by ensureCallActivityStarted, and slot 16 holds the
 * CallContext that the service checks query. saveCallRecord depends on the subclass's
 * saveCallSession to fill the record before it is written.
 */
package app.call.resolver;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.call.dialog.ImsActions;
import bus.AccessTypes;
import bus.FrameworkCore;
import callback.IoFailureException;
import app.call.state.CallContext;
import app.call.state.CallHandler;
import app.agc.ContactsHelper;
import app.agc.NotificationUtil;
import app.agc.PhoneNumberFormat;
import app.zaldavan.CallControl;
import app.locator.SessionCache;
import app.notification.NotificationFactory;
import app.sdp.MediaEngine;
import app.sdp.MediaSession;

import com.altaria.android.ims.call.ImsTypeHolder;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.altaria.android.ims.call.provider.CallLog2.CallRecord;
import com.altaria.android.ims.call.provider.CallRecordWriter;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import sip.Address;
import sip.SipRequest;
import sip.uri.SipUri;
import sip.uri.SipUri2;

import util.CommonDialogFragment;
import util.DeviceProfile;
import util.Logger;
import util.SecureSettingsUtils;

public abstract class CallServiceResolver
{
  /**
   * Pairs of {percent-escaped text, replacement} applied in array order by decodePercentEscapes;
   * escaped line breaks and spaces map to the empty string, so they are dropped rather than
   * decoded.
   */
  private final String[][] encodedReplacements;
  /**
   * Pairs of {fullwidth or sharp symbol, ASCII equivalent} covering only #, *, +, - and the digits
   * 0 to 9; fullwidth letters are not here and are handled by keypadMap instead.
   */
  private final String[][] fullwidthReplacements;
  // Maps letters (ASCII and fullwidth) to their phone keypad digits
  private final char[][] keypadMap;

  /**
   * Fills the three lookup tables once per instance; they are never changed afterwards, so
   * normalizeNumber sees the same mapping on every call.
   */
  public CallServiceResolver()
  {
    // Holds 104 entries, one per letter in each of four forms (ASCII lower, ASCII upper, fullwidth
    // lower, fullwidth upper), each as {letter, digit}; the size must match the number of
    // assignments below or a slot stays null and normalizeNumber would fail reading it.
    char[][] keypad = new char[104][];
    char[] lowerA = new char[2]; 
    lowerA[0] = 97; 
    lowerA[1] = 50; 
    keypad[0] = lowerA; 
    char[] lowerB = new char[2]; 
    lowerB[0] = 98; 
    lowerB[1] = 50; 
    keypad[1] = lowerB; 
    char[] lowerC = new char[2]; 
    lowerC[0] = 99; 
    lowerC[1] = 50; 
    keypad[2] = lowerC;
    char[] upperA = new char[2]; 
    upperA[0] = 65; 
    upperA[1] = 50; 
    keypad[3] = upperA;
    char[] upperB = new char[2]; 
    upperB[0] = 66; 
    upperB[1] = 50; 
    keypad[4] = upperB;
    char[] upperC = new char[2]; 
    upperC[0] = 67; 
    upperC[1] = 50; 
    keypad[5] = upperC;
    // Fullwidth letters sit 65248 code points above their ASCII forms, so for example 65345 is
    // fullwidth 'a' and maps to '2' (50) like 'a' itself.
    char[] wideLowerA = new char[2]; 
    wideLowerA[0] = 65345; 
    wideLowerA[1] = 50; 
    keypad[6] = wideLowerA;
    char[] wideLowerB = new char[2]; 
    wideLowerB[0] = 65346; 
    wideLowerB[1] = 50; 
    keypad[7] = wideLowerB;
    char[] wideLowerC = new char[2]; 
    wideLowerC[0] = 65347; 
    wideLowerC[1] = 50; 
    keypad[8] = wideLowerC;
    char[] wideUpperA = new char[2]; 
    wideUpperA[0] = 65313; 
    wideUpperA[1] = 50; 
    keypad[9] = wideUpperA;
    char[] wideUpperB = new char[2]; 
    wideUpperB[0] = 65314; 
    wideUpperB[1] = 50; 
    keypad[10] = wideUpperB;
    char[] wideUpperC = new char[2]; 
    wideUpperC[0] = 65315; 
    wideUpperC[1] = 50; 
    keypad[11] = wideUpperC;
    char[] lowerD = new char[2]; 
    lowerD[0] = 100; 
    lowerD[1] = 51; 
    keypad[12] = lowerD; 
    char[] lowerE = new char[2]; 
    lowerE[0] = 101; 
    lowerE[1] = 51; 
    keypad[13] = lowerE; 
    char[] lowerF = new char[2]; 
    lowerF[0] = 102; 
    lowerF[1] = 51; 
    keypad[14] = lowerF; 
    char[] upperD = new char[2]; 
    upperD[0] = 68; 
    upperD[1] = 51; 
    keypad[15] = upperD; 
    char[] upperE = new char[2]; 
    upperE[0] = 69; 
    upperE[1] = 51; 
    keypad[16] = upperE; 
    char[] upperF = new char[2]; 
    upperF[0] = 70; 
    upperF[1] = 51; 
    keypad[17] = upperF; 
    char[] wideLowerD = new char[2]; 
    wideLowerD[0] = 65348; 
    wideLowerD[1] = 51; 
    keypad[18] = wideLowerD;
    char[] wideLowerE = new char[2]; 
    wideLowerE[0] = 65349; 
    wideLowerE[1] = 51; 
    keypad[19] = wideLowerE;
    char[] wideLowerF = new char[2]; 
    wideLowerF[0] = 65350; 
    wideLowerF[1] = 51; 
    keypad[20] = wideLowerF;
    char[] wideUpperD = new char[2]; 
    wideUpperD[0] = 65316; 
    wideUpperD[1] = 51; 
    keypad[21] = wideUpperD;
    char[] wideUpperE = new char[2]; 
    wideUpperE[0] = 65317; 
    wideUpperE[1] = 51; 
    keypad[22] = wideUpperE;
    char[] wideUpperF = new char[2]; 
    wideUpperF[0] = 65318; 
    wideUpperF[1] = 51; 
    keypad[23] = wideUpperF;
    char[] lowerG = new char[2]; 
    lowerG[0] = 103; 
    lowerG[1] = 52; 
    keypad[24] = lowerG; 
    char[] lowerH = new char[2]; 
    lowerH[0] = 104; 
    lowerH[1] = 52; 
    keypad[25] = lowerH; 
    char[] lowerI = new char[2]; 
    lowerI[0] = 105; 
    lowerI[1] = 52; 
    keypad[26] = lowerI; 
    char[] upperG = new char[2]; 
    upperG[0] = 71; 
    upperG[1] = 52; 
    keypad[27] = upperG; 
    char[] upperH = new char[2]; 
    upperH[0] = 72; 
    upperH[1] = 52; 
    keypad[28] = upperH; 
    char[] upperI = new char[2]; 
    upperI[0] = 73; 
    upperI[1] = 52; 
    keypad[29] = upperI; 
    char[] wideLowerG = new char[2]; 
    wideLowerG[0] = 65351; 
    wideLowerG[1] = 52; 
    keypad[30] = wideLowerG;
    char[] wideLowerH = new char[2]; 
    wideLowerH[0] = 65352; 
    wideLowerH[1] = 52; 
    keypad[31] = wideLowerH;
    char[] wideLowerI = new char[2]; 
    wideLowerI[0] = 65353; 
    wideLowerI[1] = 52; 
    keypad[32] = wideLowerI;
    char[] wideUpperG = new char[2]; 
    wideUpperG[0] = 65319; 
    wideUpperG[1] = 52; 
    keypad[33] = wideUpperG;
    char[] wideUpperH = new char[2]; 
    wideUpperH[0] = 65320; 
    wideUpperH[1] = 52; 
    keypad[34] = wideUpperH;
    char[] wideUpperI = new char[2]; 
    wideUpperI[0] = 65321; 
    wideUpperI[1] = 52; 
    keypad[35] = wideUpperI;
    char[] lowerJ = new char[2]; 
    lowerJ[0] = 106; 
    lowerJ[1] = 53; 
    keypad[36] = lowerJ; 
    char[] lowerK = new char[2]; 
    lowerK[0] = 107; 
    lowerK[1] = 53; 
    keypad[37] = lowerK; 
    char[] lowerL = new char[2]; 
    lowerL[0] = 108; 
    lowerL[1] = 53; 
    keypad[38] = lowerL; 
    char[] upperJ = new char[2]; 
    upperJ[0] = 74; 
    upperJ[1] = 53; 
    keypad[39] = upperJ; 
    char[] upperK = new char[2]; 
    upperK[0] = 75; 
    upperK[1] = 53; 
    keypad[40] = upperK; 
    char[] upperL = new char[2]; 
    upperL[0] = 76; 
    upperL[1] = 53; 
    keypad[41] = upperL; 
    char[] wideLowerJ = new char[2]; 
    wideLowerJ[0] = 65354; 
    wideLowerJ[1] = 53; 
    keypad[42] = wideLowerJ;
    char[] wideLowerK = new char[2]; 
    wideLowerK[0] = 65355; 
    wideLowerK[1] = 53; 
    keypad[43] = wideLowerK;
    char[] wideLowerL = new char[2]; 
    wideLowerL[0] = 65356; 
    wideLowerL[1] = 53; 
    keypad[44] = wideLowerL;
    char[] wideUpperJ = new char[2]; 
    wideUpperJ[0] = 65322; 
    wideUpperJ[1] = 53; 
    keypad[45] = wideUpperJ;
    char[] wideUpperK = new char[2]; 
    wideUpperK[0] = 65323; 
    wideUpperK[1] = 53; 
    keypad[46] = wideUpperK;
    char[] wideUpperL = new char[2]; 
    wideUpperL[0] = 65324; 
    wideUpperL[1] = 53; 
    keypad[47] = wideUpperL;
    char[] lowerM = new char[2]; 
    lowerM[0] = 109; 
    lowerM[1] = 54; 
    keypad[48] = lowerM; 
    char[] lowerN = new char[2]; 
    lowerN[0] = 110; 
    lowerN[1] = 54; 
    keypad[49] = lowerN; 
    char[] lowerO = new char[2]; 
    lowerO[0] = 111; 
    lowerO[1] = 54; 
    keypad[50] = lowerO; 
    char[] upperM = new char[2]; 
    upperM[0] = 77; 
    upperM[1] = 54; 
    keypad[51] = upperM; 
    char[] upperN = new char[2]; 
    upperN[0] = 78; 
    upperN[1] = 54; 
    keypad[52] = upperN; 
    char[] upperO = new char[2]; 
    upperO[0] = 79; 
    upperO[1] = 54; 
    keypad[53] = upperO; 
    char[] wideLowerM = new char[2]; 
    wideLowerM[0] = 65357; 
    wideLowerM[1] = 54; 
    keypad[54] = wideLowerM;
    char[] wideLowerN = new char[2]; 
    wideLowerN[0] = 65358; 
    wideLowerN[1] = 54; 
    keypad[55] = wideLowerN;
    char[] wideLowerO = new char[2]; 
    wideLowerO[0] = 65359; 
    wideLowerO[1] = 54; 
    keypad[56] = wideLowerO;
    char[] wideUpperM = new char[2]; 
    wideUpperM[0] = 65325; 
    wideUpperM[1] = 54; 
    keypad[57] = wideUpperM;
    char[] wideUpperN = new char[2]; 
    wideUpperN[0] = 65326; 
    wideUpperN[1] = 54; 
    keypad[58] = wideUpperN;
    char[] wideUpperO = new char[2]; 
    wideUpperO[0] = 65327; 
    wideUpperO[1] = 54; 
    keypad[59] = wideUpperO;
    // The P to S key carries four letters, so this group has 16 entries instead of 12, which
    // shifts every later index by four.
    char[] lowerP = new char[2]; 
    lowerP[0] = 112; 
    lowerP[1] = 55; 
    keypad[60] = lowerP; 
    char[] lowerQ = new char[2]; 
    lowerQ[0] = 113; 
    lowerQ[1] = 55; 
    keypad[61] = lowerQ; 
    char[] lowerR = new char[2]; 
    lowerR[0] = 114; 
    lowerR[1] = 55; 
    keypad[62] = lowerR; 
    char[] lowerS = new char[2]; 
    lowerS[0] = 115; 
    lowerS[1] = 55; 
    keypad[63] = lowerS; 
    char[] upperP = new char[2]; 
    upperP[0] = 80; 
    upperP[1] = 55; 
    keypad[64] = upperP; 
    char[] upperQ = new char[2]; 
    upperQ[0] = 81; 
    upperQ[1] = 55; 
    keypad[65] = upperQ; 
    char[] upperR = new char[2]; 
    upperR[0] = 82; 
    upperR[1] = 55; 
    keypad[66] = upperR; 
    char[] upperS = new char[2]; 
    upperS[0] = 83; 
    upperS[1] = 55; 
    keypad[67] = upperS; 
    char[] wideLowerP = new char[2]; 
    wideLowerP[0] = 65360; 
    wideLowerP[1] = 55; 
    keypad[68] = wideLowerP;
    char[] wideLowerQ = new char[2]; 
    wideLowerQ[0] = 65361; 
    wideLowerQ[1] = 55; 
    keypad[69] = wideLowerQ;
    char[] wideLowerR = new char[2]; 
    wideLowerR[0] = 65362; 
    wideLowerR[1] = 55; 
    keypad[70] = wideLowerR;
    char[] wideLowerS = new char[2]; 
    wideLowerS[0] = 65363; 
    wideLowerS[1] = 55; 
    keypad[71] = wideLowerS;
    char[] wideUpperP = new char[2]; 
    wideUpperP[0] = 65328; 
    wideUpperP[1] = 55; 
    keypad[72] = wideUpperP;
    char[] wideUpperQ = new char[2]; 
    wideUpperQ[0] = 65329; 
    wideUpperQ[1] = 55; 
    keypad[73] = wideUpperQ;
    char[] wideUpperR = new char[2]; 
    wideUpperR[0] = 65330; 
    wideUpperR[1] = 55; 
    keypad[74] = wideUpperR;
    char[] wideUpperS = new char[2]; 
    wideUpperS[0] = 65331; 
    wideUpperS[1] = 55; 
    keypad[75] = wideUpperS;
    char[] lowerT = new char[2]; 
    lowerT[0] = 116; 
    lowerT[1] = 56; 
    keypad[76] = lowerT; 
    char[] lowerU = new char[2]; 
    lowerU[0] = 117; 
    lowerU[1] = 56; 
    keypad[77] = lowerU; 
    char[] lowerV = new char[2]; 
    lowerV[0] = 118; 
    lowerV[1] = 56; 
    keypad[78] = lowerV; 
    char[] upperT = new char[2]; 
    upperT[0] = 84; 
    upperT[1] = 56; 
    keypad[79] = upperT; 
    char[] upperU = new char[2]; 
    upperU[0] = 85; 
    upperU[1] = 56; 
    keypad[80] = upperU; 
    char[] upperV = new char[2]; 
    upperV[0] = 86; 
    upperV[1] = 56; 
    keypad[81] = upperV; 
    char[] wideLowerT = new char[2]; 
    wideLowerT[0] = 65364; 
    wideLowerT[1] = 56; 
    keypad[82] = wideLowerT;
    char[] wideLowerU = new char[2]; 
    wideLowerU[0] = 65365; 
    wideLowerU[1] = 56; 
    keypad[83] = wideLowerU;
    char[] wideLowerV = new char[2]; 
    wideLowerV[0] = 65366; 
    wideLowerV[1] = 56; 
    keypad[84] = wideLowerV;
    char[] wideUpperT = new char[2]; 
    wideUpperT[0] = 65332; 
    wideUpperT[1] = 56; 
    keypad[85] = wideUpperT;
    char[] wideUpperU = new char[2]; 
    wideUpperU[0] = 65333; 
    wideUpperU[1] = 56; 
    keypad[86] = wideUpperU;
    char[] wideUpperV = new char[2]; 
    wideUpperV[0] = 65334; 
    wideUpperV[1] = 56; 
    keypad[87] = wideUpperV;
    // The W to Z key also carries four letters, so its 16 entries end exactly at index 103.
    char[] lowerW = new char[2]; 
    lowerW[0] = 119; 
    lowerW[1] = 57; 
    keypad[88] = lowerW;
    char[] lowerX = new char[2]; 
    lowerX[0] = 120; 
    lowerX[1] = 57; 
    keypad[89] = lowerX;
    char[] lowerY = new char[2]; 
    lowerY[0] = 121; 
    lowerY[1] = 57; 
    keypad[90] = lowerY; 
    char[] lowerZ = new char[2]; 
    lowerZ[0] = 122; 
    lowerZ[1] = 57; 
    keypad[91] = lowerZ;
    char[] upperW = new char[2]; 
    upperW[0] = 87; 
    upperW[1] = 57; 
    keypad[92] = upperW;
    char[] upperX = new char[2]; 
    upperX[0] = 88; 
    upperX[1] = 57; 
    keypad[93] = upperX;
    char[] upperY = new char[2]; 
    upperY[0] = 89; 
    upperY[1] = 57; 
    keypad[94] = upperY;
    char[] upperZ = new char[2]; 
    upperZ[0] = 90; 
    upperZ[1] = 57; 
    keypad[95] = upperZ;
    char[] wideLowerW = new char[2]; 
    wideLowerW[0] = 65367; 
    wideLowerW[1] = 57; 
    keypad[96] = wideLowerW;
    char[] wideLowerX = new char[2]; 
    wideLowerX[0] = 65368; 
    wideLowerX[1] = 57; 
    keypad[97] = wideLowerX;
    char[] wideLowerY = new char[2]; 
    wideLowerY[0] = 65369; 
    wideLowerY[1] = 57; 
    keypad[98] = wideLowerY;
    char[] wideLowerZ = new char[2]; 
    wideLowerZ[0] = 65370; 
    wideLowerZ[1] = 57; 
    keypad[99] = wideLowerZ;
    char[] wideUpperW = new char[2]; 
    wideUpperW[0] = 65335; 
    wideUpperW[1] = 57; 
    keypad[100] = wideUpperW;
    char[] wideUpperX = new char[2]; 
    wideUpperX[0] = 65336; 
    wideUpperX[1] = 57; 
    keypad[101] = wideUpperX;
    char[] wideUpperY = new char[2]; 
    wideUpperY[0] = 65337; 
    wideUpperY[1] = 57; 
    keypad[102] = wideUpperY;
    char[] wideUpperZ = new char[2]; 
    wideUpperZ[0] = 65338; 
    wideUpperZ[1] = 57; 
    keypad[103] = wideUpperZ;
    
    this.keypadMap = keypad;
    // Replacements run in this order, so "%2B" becomes "+" before any fullwidth escape is
    // examined; the multi-byte escapes are the UTF-8 percent forms of the fullwidth characters
    // they map to.
    this.encodedReplacements = new String[][]{new String[] { "%0A", "" }, new String[] { "%0D", "" }, { "%20", "" }, { "%2B", "+" }, { "%23", "#" }, { "%2C", "," }, { "%EF%BC%83", "\uff03" }, { "%E2%99%AF", "\u266f" }, { "%EF%BC%8A", "\uff0a" }, { "%EF%BC%8B", "\uff0b" }, { "%EF%BC%8D", "\uff0d" }, { "%EF%BC%90", "\uff10" }, { "%EF%BC%91", "\uff11" }, { "%EF%BC%92", "\uff12" }, { "%EF%BC%93", "\uff13" }, { "%EF%BC%94", "\uff14" }, { "%EF%BC%95", "\uff15" }, { "%EF%BC%96", "\uff16" }, { "%EF%BC%97", "\uff17" }, { "%EF%BC%98", "\uff18" }, { "%EF%BC%99", "\uff19" }, { "%EF%BC%A1", "\uff21" }, { "%EF%BC%A2", "\uff22" }, { "%EF%BC%A3", "\uff23" }, { "%EF%BC%A4", "\uff24" }, { "%EF%BC%A5", "\uff25" }, { "%EF%BC%A6", "\uff26" }, { "%EF%BC%A7", "\uff27" }, { "%EF%BC%A8", "\uff28" }, { "%EF%BC%A9", "\uff29" }, { "%EF%BC%AA", "\uff2a" }, { "%EF%BC%AB", "\uff2b" }, { "%EF%BC%AC", "\uff2c" }, { "%EF%BC%AD", "\uff2d" }, { "%EF%BC%AE", "\uff2e" }, { "%EF%BC%AF", "\uff2f" }, { "%EF%BC%B0", "\uff30" }, { "%EF%BC%B1", "\uff31" }, { "%EF%BC%B2", "\uff32" }, { "%EF%BC%B3", "\uff33" }, { "%EF%BC%B4", "\uff34" }, { "%EF%BC%B5", "\uff35" }, { "%EF%BC%B6", "\uff36" }, { "%EF%BC%B7", "\uff37" }, { "%EF%BC%B8", "\uff38" }, { "%EF%BC%B9", "\uff39" }, { "%EF%BC%BA", "\uff3a" }, { "%EF%BD%81", "\uff41" }, { "%EF%BD%82", "\uff42" }, { "%EF%BD%83", "\uff43" }, { "%EF%BD%84", "\uff44" }, { "%EF%BD%85", "\uff45" }, { "%EF%BD%86", "\uff46" }, { "%EF%BD%87", "\uff47" }, { "%EF%BD%88", "\uff48" }, { "%EF%BD%89", "\uff49" }, { "%EF%BD%8A", "\uff4a" }, { "%EF%BD%8B", "\uff4b" }, { "%EF%BD%8C", "\uff4c" }, { "%EF%BD%8D", "\uff4d" }, { "%EF%BD%8E", "\uff4e" }, { "%EF%BD%8F", "\uff4f" }, { "%EF%BD%90", "\uff50" }, { "%EF%BD%91", "\uff51" }, { "%EF%BD%92", "\uff52" }, { "%EF%BD%93", "\uff53" }, { "%EF%BD%94", "\uff54" }, { "%EF%BD%95", "\uff55" }, { "%EF%BD%96", "\uff56" }, { "%EF%BD%97", "\uff57" }, { "%EF%BD%98", "\uff58" }, { "%EF%BD%99", "\uff59" }, { "%EF%BD%9A", "\uff5a" } };
    this.fullwidthReplacements = new String[][]{new String[] { "\uff03", "#" }, new String[] { "\u266f", "#" }, { "\uff0a", "*" }, { "\uff0b", "+" }, { "\uff0d", "-" }, { "\uff10", "0" }, { "\uff11", "1" }, { "\uff12", "2" }, { "\uff13", "3" }, { "\uff14", "4" }, { "\uff15", "5" }, { "\uff16", "6" }, { "\uff17", "7" }, { "\uff18", "8" }, { "\uff19", "9" } };
  }

  /**
   * Writes the call-service flag on the CallContext in slot 16; when no CallContext is stored the
   * call does nothing.
   */
  private void setCallServiceFlag(boolean flag)
  {
    CallContext callContext = (CallContext)SpitzApplication.getServiceObject(16);
    if (callContext != null)
      callContext.setCallServiceFlag(flag);
  }
  
  public Dialog createDialog(Activity activity, CallRecord callRecord, CommonDialogFragment dialogFragment)
  {
    return null;
  }
  
   public boolean canHandleNumber(Context context, String number)
  {
    return false;
  }
  
  public Class<?> getCallReceiverClass()
  {
    return null;
  }
  
   public Intent getCallIntent(Context context)
  {
    return null;
  }
  
   /**
    * The intent carries only the action, with no component or package set.
    */
   public Intent getBindIntent(Context context)
  {
    return new Intent(ImsActions.ACTION_BIND);
  }

  public String getCallTitle(Activity activity, long l) {

      return null;
  }
  
   public Class<?> getBootReceiverClass()
  {
    return null;
  }
  
   public String getCallerId(Context context)
  {
    return null;
  }
  
   public String getCallerName(Context context, String number)
  {
    return "";
  }
  
   public String getCallCategory(Context context)
  {
    return null;
  }
  
   public String getCallChannel(Context context)
  {
    return null;
  }

  public Class<?> getHomeClass()
  {
    return null;
  }
  
   public Class<?> getReceiverClass()
  {
    return null;
  }
  
   public Class<?> getNotificationClass()
  {
    return null;
  }
  
   public  CallHandler getServiceBinder(Service service) {
     return null;
  }
  
   public Class<?> getMainClass()
  {
    return null;
  }
  
   public  Class<?> getServiceClass() {
     return null;
  }

   public Class<?> getSubActivityClass() {
     return null;
  }
  
   public String getContactName(Context context) {
     return null;
  }
  
   public ArrayList<String[]> getContactEntries(Context context, String number) {
     return null;
  }
  
   public ArrayList<String[]> getCallHistory(Context context) {
     return null;
  }
  
   public HashMap<String, Object> getCallParams(Context context, String first, String second) {
     return null;
  }
  
   /**
    * Rejects only one combination, a null intent together with a non-null bundle; a null intent
    * with a null bundle is accepted.
    */
   public boolean isValidIntent(Intent intent, Bundle bundle) {
     if ((intent == null) && (bundle != null)) {
       return false;
    }
    return true;
  }
  
   public Calendar getCallSchedule(Context context, Calendar calendar) {
     return null;
  }
  
  public void logCallEvent(Context context, String first, String second, String third, long time)
  {
  }
  
   /**
    * Stores the flag in service-object slot 15, which ensureCallActivityStarted reads to decide
    * whether a pending heads-up notification should give way to the call activity.
    */
   protected void setHeadsUpNotificationActive(boolean active)
  {
    Logger.debug("CallServiceResolver(spitz)", new StringBuilder("setHeadsUpNotificationActive:HEADS_UP_NOTIFICATION_IS_ACTIVE: ").append(active).toString());
    SpitzApplication.setServiceObject(15, active);
  }
  
   public String getCallTimeText(Context context, long time)
  {
    return null;
  }
  
   public String getCallDetail(Context context, long time)
  {
    return null;
  }
  
   public String getCallStatusText(Context context, long time)
  {
    return null;
  }

   public String buildCallDescription(Context context, boolean flag, int value, String text)
  {
    return null;
  }
  
   public boolean isFeatureEnabled()
  {
    return true;
  }

  /**
   * Whether each missed call has a notification of its own (true) or one count notification
   * stands for all of them (false).
   */
   public boolean isIndividualNotification()
  {
    return false;
  }
  
   /**
    * normalizeNumber passes in the already filtered string, so an override can vary the limit by
    * content; the default caps every number at 16 characters.
    */
   public int getMaxLength(String number)
  {
    return 16;
  }
  
   public String getNormalizedKey(String key) {
     return null;
  }
  
   public Intent getOutgoingIntent(Context context) {
     return null;
  }
  
   public BigDecimal calculateCharge(Context context, HashMap<String, Object> params, long start, long end) {
     return null;
  }
  
   public String getDefaultNumber(Context context) {
     return null;
  }

   public boolean isNotificationAllowed(Context context) {
     return true;
  }
  
   /**
    * A resource id of zero or less means no count is configured, and the result is 1. Otherwise
    * the resource text goes through SecureSettingsUtils.encrypt and is parsed: a result of "3"
    * gives 3, while a null result or a non-numeric one such as "abc" (whose NumberFormatException
    * is caught) falls back to 1.
    */
   public int getConfiguredCount(Context context)
  {
          int i = ImsTypeHolder.StringIds.configuredCount();
          if (i <= 0) {
              return 1;
          }
          String str = SecureSettingsUtils.encrypt(context.getString(i));
          try {
              if (str != null) {
                  i = Integer.valueOf(str).intValue();
                  return i;
              }
          } catch (NumberFormatException exp) {
          }
          return 1;
  }
  /**
   * Chooses one text for both the content and the ticker, then wraps it in a foreground
   * notification whose tap opens getNotificationIntent through an immutable PendingIntent
   * (67108864 is FLAG_IMMUTABLE).
   */
  public Notification buildCallNotification(Context context, String name, String number) {

        String str;
        // A known name wins over the number; the special number codes are checked only when the
        // name is null.
        if (name != null) {
            str = context.getString(ImsTypeHolder.StringIds.notificationMessageFormat());
            str = MessageFormat.format(str, new Object[]{name});
        } else if ("-1".equals(number)) {
            String label = context.getString(ImsTypeHolder.StringIds.callerCodeMinusOneLabel());
            str = context.getString(ImsTypeHolder.StringIds.notificationMessageFormat());
            str = MessageFormat.format(str, new Object[]{label});
        } else if ("-2".equals(number)) {
            String label = context.getString(ImsTypeHolder.StringIds.callerCodeMinusTwoLabel());
            str = context.getString(ImsTypeHolder.StringIds.notificationMessageFormat());
            str = MessageFormat.format(str, new Object[]{label});
        } else if ("-3".equals(number)) {
            String label = context.getString(ImsTypeHolder.StringIds.callerCodeMinusThreeLabel());
            str = context.getString(ImsTypeHolder.StringIds.notificationMessageFormat());
            str = MessageFormat.format(str, new Object[]{label});
        } else {
            str = context.getString(ImsTypeHolder.StringIds.notificationMessageFormat());
            str = MessageFormat.format(str, new Object[]{number});
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                getNotificationIntent(context), 67108864);

        String title = context.getString(ImsTypeHolder.StringIds.notificationLabel());
        Notification notification = NotificationFactory.createForegroundNotification(context,
                ImsTypeHolder.CallDrawables.notificationIcon(), str, title, str, pendingIntent);
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the call lasts.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
  }
  
   public Intent getNotificationIntent(Context context) {
     return null;
  }

  /**
   * Creates a type-3 record stamped with the current time, lets the subclass fill it, saves it
   * through the writer held in SessionCache slot 8, then calls NotificationUtil.onMissedCall; the
   * order matters because the subclass must finish filling the record before it is saved.
   */
  public void saveCallRecord(Context context, CallControl callControl, Address address, SipRequest sipRequest) {

        Object obj = new CallRecord(3);
        ((CallRecord) obj).setDate(System.currentTimeMillis());
        saveCallSession(context, callControl, address, (CallRecord) obj, sipRequest);
        ((CallRecordWriter) SessionCache.get(8)).save(context, (CallRecord) obj);

        NotificationUtil.onMissedCall(context);
    }
  
   /**
    * The default adds no extras and returns the same object it was given.
    */
   public JSONObject addCallExtras(Context context, JSONObject json, @NonNull Bundle bundle) {
     return json;
  }
  
   public ArrayList<Long> getCallIdsFromCursor(Context context, Cursor cursor) {
     return null;
  }
  
   public Uri getCallLogUri(Context context, CallRecord callRecord) {
     return null;
  }
  
   public boolean hasCallRecords(Context context, Cursor cursor) {
     return false;
  }
  
   public boolean isCallActivityRunning(Context context) {
     return false;
  }

    public InetAddress getLocalAddress(Context context) {
        return null;
    }
  
public void onActivityPause(Activity activity)
  {
  }
  
public void onServiceReady(CallContext callContext)
  {
  }
  
   public boolean isCallPending(Context context) {
     return false;
  }
  
   public Intent createIntent(Context context) {
        return new Intent();
  }
  
public void onCallSessionCreated(Context context, CallControl callControl)
  {
  }
  
   public boolean isValidNumber(String number) {
     return false;
  }
  
   /**
    * A null intent gives a null action, which matches none of the three actions, so the result is
    * false.
    */
   public boolean isCallIntent(Intent intent)
  {
    String str = null;
    if (intent != null) {
      str = intent.getAction();
    }
    return (ImsActions.ACTION_CALL.equals(str)) || ("android.intent.action.CALL".equals(str)) || ("android.intent.action.CALL_PRIVILEGED".equals(str));
  }
  
   /**
    * Subclasses supply the display name for a number.
    */
   public abstract String resolveDisplayName(String number);
  
   public String getDisplayNumber(Context context, String number)
  {
    return ContactsHelper.formatNumber(context, number);
  }
  
   public void bindStatusLabel(TextView textView, String text)
  {
  }
  
   public void bindCallerLabel(TextView textView, String text)
  {
  }
  
   /**
    * setPackage limits delivery to receivers inside this app; the boolean travels under the
    * "phone.state" extra.
    */
   public void broadcastPhoneState(Context context, boolean busy)
  {
    Intent intent = new Intent(ImsActions.ACTION_PHONE_STATE);
    intent.putExtra("phone.state", busy);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }
  
   /**
    * Sends the notification itself as a parcelable extra, then marks the heads-up notification
    * active in slot 15 so that a later ensureCallActivityStarted call can take over from it.
    */
   public void broadcastIncomingNotification(Context context, Notification notification)
  {
    context.sendBroadcast(new Intent(ImsActions.ACTION_INCOMING_NOTIFICATION).putExtra("extra.incoming_notification", notification).setPackage(context.getPackageName()));
    setHeadsUpNotificationActive(true);
  }
  
   /**
    * Clears the heads-up flag after cancelling, so ensureCallActivityStarted no longer treats a
    * heads-up notification as pending.
    */
   public void broadcastCallEnded(Context context)
  {
    context.sendBroadcast(new Intent(ImsActions.ACTION_CANCEL_INCOMING_NOTIFICATION).setPackage(context.getPackageName()));
    setHeadsUpNotificationActive(false);
  }
  
   public void attachCallHandler(Activity activity, MediaEngine mediaEngine, Handler handler, int value)
  {
  }
  
public void onSessionsChanged(MediaSession first, MediaSession second)
  {
  }
  
   public boolean shouldShowIncomingCall(Context context, CallRecord callRecord)
  {
    return false;
  }

   public boolean shouldSkipCallRecord(Context context, CallRecord callRecord)
  {
    return false;
  }
  
   public void onActivityCreate(Activity activity) {
    }
  
 /**
  * Returns true only when this call has just launched the call activity; every other path returns
  * false without side effects, except the heads-up path, which also clears both flags.
  */
 public boolean ensureCallActivityStarted(Context context)
  {
          Logger.info("CallServiceResolver(spitz)", new StringBuilder("checkCallActivityBoot activity: ").append(context.getClass().getSimpleName()).toString());
         // Below the SDK 29 check nothing is launched from here.
         if(DeviceProfile.isSdk29OrLater(context) == false) {
              return false;
         }
          // When the caller already is the call activity, launching it again is skipped.
          boolean bo = context instanceof CallActivity;
          if(bo == true) {
              return false;
         }

          // A pending heads-up notification takes priority over the remaining checks: both flags
          // are cleared before the launch so that a repeat call does not start the activity twice.
          boolean bst_heads_up_noti_active = (Boolean)SpitzApplication.getServiceObject(15);
          if(bst_heads_up_noti_active == true) {
              Logger.info("CallServiceResolver(spitz)", "HEADS_UP_NOTIFICATION_IS_ACTIVE : true");
              setHeadsUpNotificationActive(false);
              setCallServiceFlag(false);
              startCallActivity(context);
              return true;
          }

          // When the Boolean stored in slot 3 is true, the method returns without launching.
          boolean st_phone_state = (Boolean)SpitzApplication.getServiceObject(3);
          if(st_phone_state == true) {
              return false;
          }

          // The call service flag is consulted only while the CallContext reports the service
          // active; both checks return false when slot 16 is empty.
          if(isServiceActive() == false) {
              return false;
          }

          // The call-service flag is consumed here: it is reset before launching, so it triggers
          // at most one start.
          boolean cs_flag = isCallServiceActive();
          if(cs_flag == true) {
              setCallServiceFlag(false);
              startCallActivity(context);
              return true;
          } else {
              return false;
          }
  }
  
   public void onNetworkStateChanged(Context context, boolean running)
  {
  }
  
public boolean isCallPermitted(Context context)
  {
    return true;
  }
  
   public boolean isValidNumber(Context context, String number) {
     return false;
  }
  
   public boolean isCallHandled(SipUri2 sipUri, boolean flag) {
     return false;
  }
  
   public void onCallRecordUpdated(CallRecord callRecord, long first, long second)
  {
  }
  
   public void onActivityResume(Activity activity)
  {
  }
  
   public void onCallPolicyChanged(Context context, SipUri2 sipUri)
  {
  }
  
   public void onCallServiceDestroy(Context context)
  {
  }
  
   public void onSubscriberChanged(Context context, String subscriber)
  {
  }
  
   /**
    * Applies every pair in encodedReplacements in order, for example "%2B81%2012" becomes "+8112";
    * a null argument throws NullPointerException at the first replace.
    */
   public String decodePercentEscapes(String s) {
      for(int i = 0; i < encodedReplacements.length; ++i) {
          String replacement[]= encodedReplacements[i];
          s = s.replace(replacement[0], replacement[1]);
      }
      return s;
  }
  
  private String replaceFullwidthSymbols(String text)
  {
          for(int i = 0; i < fullwidthReplacements.length; ++i) {
            String replacement[]= fullwidthReplacements[i];
         text= text.replace(replacement[0], replacement[1]);
      }

    return text;
  }
  
   /**
    * Runs the three tables in a fixed order: percent decoding can produce fullwidth characters, so
    * it must come before the fullwidth pass, and fullwidth letters left over from that pass are
    * then turned into digits by the keypad scan. For "%2B1800FLOWERS" the steps give
    * "+1800FLOWERS", then "+18003569377", which keeps all 12 characters if isDialableChar accepts
    * them, since 12 is under the default limit of 16.
    */
   public String normalizeNumber(String number)
  {
      number = decodePercentEscapes(number);
      number = replaceFullwidthSymbols(number);

      StringBuilder stringbuilder = new StringBuilder();
      int i = number.length();
      for(int j = 0; j < i; j++) {
          char current = number.charAt(j);
          char keychar= current;
          // Linear scan over all 104 entries; a character not found keeps its own value.
          for(int k = 0; k < keypadMap.length; k++) {
              char keymap[]= keypadMap[k];
            if (current == keymap[0]) {
                keychar = keymap[1];
              break;
            }
          }
          // Characters that PhoneNumberFormat does not count as dialable are dropped here, after
          // the letter mapping, so letters survive only as their digits.
          if (PhoneNumberFormat.isDialableChar(keychar)) {
          stringbuilder.append(keychar);
        }
      }
      String s1= stringbuilder.toString();
      // Truncation keeps the leading characters: a 20-character result with the default limit
      // keeps its first 16.
      int maxlen = getMaxLength(s1);
      if (maxlen < s1.length()) {
          s1 = s1.substring(0, getMaxLength(s1));
    }
    return s1;
  }
  
   public void onServiceStopped(CallContext callContext)
  {
  }
  
   public boolean isBlockedNumber(Context context, String number)
  {
    return false;
  }
  
   public void onCallStateUpdate(Context context, boolean state)
  {
  }
  
   public abstract Uri buildContentUri(String value, Context context);

   /**
    * Reads the local int under one key and, when it is -1, falls back to a second key; the chosen
    * value is turned into a name by AccessTypes.nameOf.
    */
   public String getSubscriberNumber(FrameworkCore frameworkCore)
  {
          String str = "";
          int i=-1;
          i = frameworkCore.getLocalInt(65542);
          if (i == -1) {
              i = frameworkCore.getLocalInt(65544);
          }
          str = AccessTypes.nameOf(i);
          return str;
  }
  
   /**
    * The same network-type name under the name the IMS service reads it.
    */
   public String getDomain(FrameworkCore frameworkCore)
  {
          return getSubscriberNumber(frameworkCore);
  }

   public String getObjectLabel(Object object)
  {
    return null;
  }
  
   public abstract SipUri createCallSession(String value, SipUri first, SipUri second);

/**
 * The tag is used only for logging. The activity is set to show over the lock screen and turn the
 * screen on, and window flag 128 (FLAG_KEEP_SCREEN_ON) keeps the display awake while the window is
 * shown.
 */
public void showOnLockScreen(String tag, Window window, Activity activity, boolean flag)
  {
      activity.setShowWhenLocked(true);
      activity.setTurnScreenOn(true);
    window.addFlags(128);
      Logger.info(tag, new StringBuilder("setWindowFlags").toString());
  }
  
/**
 * Reverses each setting made by showOnLockScreen, including removing window flag 128.
 */
public void clearShowOnLockScreen(String tag, Window window, Activity activity)
  {
      activity.setShowWhenLocked(false);
      activity.setTurnScreenOn(false);
    window.clearFlags(128);
      Logger.info(tag, new StringBuilder("clearWindowFlags").toString());
  }

   public Class<?> getCallActivityClass()
  {
    return null;
  }
  
   /**
    * Targets the class returned by getCallActivityClass, so a subclass must override that method
    * for this intent to name a component.
    */
   public Intent createCallActivityIntent(Context context)
  {
        Intent intent = new Intent();
        intent.setClass(context, getCallActivityClass());
        // 0x14000000 combines FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP: the first allows
        // starting from a non-activity context such as a service, and the second reuses an
        // existing call activity instead of stacking another.
        intent.addFlags(0x14000000);

        return intent;
  }
  
  private void startCallActivity(Context context)
  {
          context.startActivity(createCallActivityIntent(context));
  }
  
  /**
   * Reports the call-service flag that ensureCallActivityStarted consumes; an empty slot 16 reads
   * as false.
   */
  private boolean isCallServiceActive()
  {
          CallContext callContext = (CallContext)SpitzApplication.getServiceObject(16);
          return callContext!=null
                  && callContext.isCallServiceActive();
  }
  
   /**
    * Same slot-16 lookup as isCallServiceActive, but it asks whether the service itself is active.
    */
   public boolean isServiceActive()
  {
          CallContext callContext = (CallContext)SpitzApplication.getServiceObject(16);
          return callContext!=null
                  && callContext.isServiceActive();
  }
  
   public boolean isDualSim() {
     return false;
  }

    public void onServiceBound(CallContext callContext) {

    }

    public void onServiceUnbound(CallContext callContext) {

    }

    public void onServiceStateChanged(CallContext callContext, int i) {

  }
  
   public void onCallRecordStatusChanged(Context context, CallRecord callRecord, boolean first, boolean second){}
  
   public void onCallServiceCreate(Context context)
  {
  }
  
   /**
    * saveCallRecord calls this after setting the date and before saving, so any field the subclass
    * sets on the record is persisted.
    */
   public abstract void saveCallSession(Context context, CallControl callControl, Address parties, CallRecord callRecord, SipRequest sipRequest);
}
