/*
 * Loads property-list XML assets into nested HashMaps of strings, lists and numbered "dictN" maps,
 * once, in the singleton's constructor, and answers tariff and number questions from them.
 * getTariffs routes a dialled number by country and prefix to a domestic or global lookup. That
 * lookup finds the destination by regex and returns a base tariff plus a carrier tariff chosen
 * through CallServiceResolver's channel and category. calculateCharge then prices a call from one
 * such tariff. normalizeNumber brings dialled strings into the domestic form that the free-call,
 * free-navi and detour checks use; those checks read their lists lazily from the loaded maps.
 */
package app.agc;

import android.content.Context;
import android.database.Cursor;

import app.analytics.VoipUtils;
import app.call.resolver.CallServiceResolver;
import app.carrier.CarrierType;
import bus.SpecTable;

import com.altaria.android.ims.call.SpitzApplication;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.Logger;

public class TariffManager {

    private Context context;

    private static TariffManager instance = null;

    /**
     * Creates the single instance on the first call and keeps the application context rather than
     * the caller's. Every later call returns that instance and ignores its argument.
     */
    public static TariffManager getInstance(Context context) {
        if (instance == null) {
            instance = new TariffManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Prefix and range lists, taken from freeNaviData and freeCallData the first time a check
     * method needs them and kept afterwards.
     */
    private ArrayList<String> freeCallNumbers;
    private ArrayList<String> freeNaviNumbers;
    private ArrayList<String> detourNumbers;
    /**
     * The destination maps are keyed by destination id, each entry holding a
     * CSDestinationPhoneNumberList of regexes. The tariff maps use the same ids and hold a
     * CSTariffInfo entry.
     */
    private HashMap<String, Object> globalTariffs;
    private HashMap<String, Object> japaneseTariffs;
    private HashMap<String, Object> globalDestinations;
    private HashMap<String, Object> japaneseDestinations;
    /**
     * The carrier file is a root array, so its entries are dict0, dict1 and so on, which the loops
     * below read by index up to size().
     */
    private HashMap<String, Object> carrierData;
    /**
     * Both maps are keyed by CSCarrierID and filled in the constructor from each carrier's
     * CSPlanFileName and CSGlobalTariff files.
     */
    private HashMap<String, Object> carrierPlanMaps = new HashMap<String, Object>();
    private HashMap<String, Object> carrierGlobalMaps = new HashMap<String, Object>();
    private HashMap<String, Object> freeNaviData;
    private HashMap<String, Object> freeCallData;

    /**
     * All files are read here, so the first getInstance call does the XML parsing on the calling
     * thread.
     */
    protected TariffManager(Context context) {
        Logger.log("PhoneNumberTariff", "Parse for Phone number formats from XML files");
        this.context = context;
        freeNaviData = loadPlist(this.context,"FreeNaviNumbers.xml");
        carrierData = loadPlist(this.context,"CSCarrier.xml");
        globalDestinations = loadPlist(this.context,"CSGlobalDestination.xml");
        globalTariffs = loadPlist(this.context,"CSGlobalTariff_050plus.xml");
        japaneseDestinations = loadPlist(this.context,"CSJapaneseDestination.xml");
        japaneseTariffs = loadPlist(this.context,"CSJapaneseTariff_050plus.xml");
        freeCallData = loadPlist(this.context,"FreeCallDestinations.xml");

        // Walks carriers dict0 to dict(n-1). An entry without CSCarrierID gets no plan or global
        // tariff map, and lookups for it then return empty results.
        for (int i=0;i<carrierData.size();i++) {
            HashMap<String, Object> map = (HashMap<String, Object>)carrierData.get("dict" + i);
            if (map.containsKey("CSCarrierID") == true) {
                HashMap<String, Object> carrierPlanMap;
                // File names come from the carrier entry with ".xml" appended. A missing asset is
                // only logged by openAsset, and null is stored for that carrier.
                carrierPlanMap = loadPlist(this.context,map.get("CSPlanFileName")+".xml");
                carrierPlanMaps.put((String)map.get("CSCarrierID"), carrierPlanMap);
                HashMap<String, Object> carrierGlobalMap;
                carrierGlobalMap = loadPlist(this.context,map.get("CSGlobalTariff")+".xml");
                carrierGlobalMaps.put((String)map.get("CSCarrierID"), carrierGlobalMap);
            }
        }
        Logger.log("PhoneNumberTariff", "Parse finish");
    }

    /**
     * Logs the error and returns null instead of throwing when the asset can't be opened.
     */
    private static InputStream openAsset(Context context, String path) {
        InputStream st = null;
        try {
            st = context.getAssets().open(path);
        } catch (IOException e) {
            Logger.error("PhoneNumberTariff", "failed to load " + path, e);
        }
        return st;
    }

    /**
     * Yields null for a missing asset, so the field it fills stays null.
     */
    private static HashMap<String, Object> loadPlist(Context context, String path) {
        InputStream st = openAsset(context, path);
        return st == null ? null : parsePlist(context, st);
    }

    /**
     * Accepts only a root element named plist; any other root yields an empty map. Each dict in a
     * root array becomes an entry dict0, dict1 and so on with its strings and arrays. In a root
     * dict, nested dicts and arrays are stored under their preceding key, and root-dict strings
     * are skipped. For example,
     * <plist><array><dict><key>A</key><string>x</string></dict></array></plist> gives
     * {dict0={A=x}}. Elements other than key, string, array and dict are ignored. Any failure is
     * rethrown as RuntimeException, including an empty key or string element, whose missing text
     * child throws.
     */
    public static HashMap<String, Object> parsePlist(Context context, InputStream st) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        HashMap<String, Object> map = new HashMap<String, Object>();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(st);
            Node doc2 = doc.getDocumentElement();

            NodeList nodelist = null;
            if(doc2.getNodeName().equals("plist") == true){
                nodelist = doc2.getChildNodes();
            }

            if(nodelist != null){
                // dicts of root arrays are numbered across all arrays
                int cnt = 0;
                // Whitespace between elements shows up as #text nodes and falls through every name
                // check.
                for(int i=0;i < nodelist.getLength();i++){
                    Node node = nodelist.item(i);
                    String nodename = node.getNodeName();
                    if(nodename.equals("array") == true){
                        NodeList childnodes = node.getChildNodes();
                        if(childnodes != null){
                            for(int j=0;j < childnodes.getLength();j++){
                                Node childnode = childnodes.item(j);
                                String childname = childnode.getNodeName();
                                if(childname.equals("dict") == true){
                                    NodeList innerchildnodes = childnode.getChildNodes();
                                    if(innerchildnodes != null){
                                        HashMap<String, Object> incharray = new HashMap<String, Object>();
                                        String incharname = null;
                                        for(int m=0;m < innerchildnodes.getLength();m++){
                                            Node incharnode = innerchildnodes.item(m);
                                            String incharnodename = incharnode.getNodeName();
                                            // A key only names the next value element, so two keys
                                            // in a row keep only the second.
                                            if(incharnodename.equals("key") == true){
                                                incharname = incharnode.getFirstChild().getNodeValue();
                                            }else if(incharnodename.equals("string") == true){
                                                incharray.put(incharname, incharnode.getFirstChild().getNodeValue());
                                            }else if(incharnodename.equals("array") == true){
                                                parseArrayNode(incharnode, incharray, incharname);
                                            }
                                        }
                                        String plistname = "dict" + cnt;
                                        map.put(plistname, incharray);
                                    }
                                    cnt++;
                                }
                            }
                        }
                    }else if(nodename.equals("dict") == true){
                        NodeList dict2nodes = node.getChildNodes();
                        if(dict2nodes != null){
                            String key = null;
                            for(int k=0;k < dict2nodes.getLength();k++){
                                Node dict2node = dict2nodes.item(k);
                                String dict2name = dict2node.getNodeName();
                                if(dict2name.equals("key") == true){
                                    key = dict2node.getFirstChild().getNodeValue();
                                }else if(dict2name.equals("dict") == true){
                                    NodeList inner2childnodes = dict2node.getChildNodes();
                                    if(inner2childnodes != null){
                                        HashMap<String, Object> parray2child = new HashMap<String, Object>();
                                        String inner2name = null;
                                        for(int n=0;n < inner2childnodes.getLength();n++){
                                            Node inner2node = inner2childnodes.item(n);
                                            String innewdict2name = inner2node.getNodeName();
                                            if(innewdict2name.equals("key") == true){
                                                inner2name = inner2node.getFirstChild().getNodeValue();
                                            }else if(innewdict2name.equals("string") == true){
                                                parray2child.put(inner2name, inner2node.getFirstChild().getNodeValue());
                                            }else if(innewdict2name.equals("array") == true){
                                                parseArrayNode(inner2node, parray2child, inner2name);
                                            }
                                        }
                                        // A nested dict replaces any earlier value under the same
                                        // key.
                                        map.put(key, (Object)parray2child);
                                    }
                                }else if(dict2name.equals("array") == true){
                                    // A root-dict array is stored straight into the result map
                                    // under its key, not wrapped in another map.
                                    parseArrayNode(dict2node, map, key);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return map;
    }

    // Stores an <array> under parentname: as numbered dicts if it holds dicts, else as a list
    private static void parseArrayNode(Node node, HashMap<String, Object> parent, String parentname) {
        // Dicts are numbered from 0 within this array alone, and arrays inside them keep only
        // their string items, one level deep. If the array holds both dicts and strings, only the
        // dict map is stored. An array with neither leaves parentname absent from parent.
        HashMap<String, Object> map = new HashMap<String, Object>();
        ArrayList<Object> array = new ArrayList<Object>();

        NodeList childnodes = node.getChildNodes();
        if (childnodes != null) {
            int cnt = 0;
            for (int i=0;i < childnodes.getLength();i++) {
                Node childnode = childnodes.item(i);
                String childname = childnode.getNodeName();
                if (childname.equals("dict")) {

                    NodeList innerchildnodes = childnode.getChildNodes();

                    if (innerchildnodes != null) {
                        HashMap<String, Object> incharray = new HashMap<String, Object>();
                        String incharname = null;
                        for (int child=0; child<innerchildnodes.getLength(); child++) {
                            Node incharnode = innerchildnodes.item(child);
                            String incharnodename = incharnode.getNodeName();
                            if (incharnodename.equals("key")) {
                                incharname = incharnode.getFirstChild().getNodeValue();
                            }else if(incharnodename.equals("string")){
                                incharray.put(incharname, incharnode.getFirstChild().getNodeValue());
                            }else if(incharnodename.equals("array")){
                                NodeList child2nodes = incharnode.getChildNodes();
                                if(child2nodes != null){
                                    ArrayList<String> childnodes2 = new ArrayList<String>();
                                    for(int ch2=0;ch2 < child2nodes.getLength();ch2++){
                                        Node childnode2 = child2nodes.item(ch2);
                                        if(childnode2.getNodeName().equals("string")){
                                            childnodes2.add(childnode2.getFirstChild().getNodeValue());
                                        }
                                    }
                                    incharray.put(incharname, childnodes2);
                                }
                            }
                        }
                        String plistname = "dict" + cnt;
                        map.put(plistname, incharray);
                    }
                    cnt++;
                }else if (childname.equals("string")) {
                    array.add(childnode.getFirstChild().getNodeValue());
                }else if (childname.equals("array")) {
                    // A nested array becomes a list of its string items and is added as a single
                    // element of the outer list.
                    NodeList childnodes2 = childnode.getChildNodes();
                    if (childnodes2 != null) {
                        ArrayList<String> childnodes3 = new ArrayList<String>();
                        for (int ch=0;ch < childnodes2.getLength();ch++) {
                            Node childnode2 = childnodes2.item(ch);
                            if (childnode2.getNodeName().equals("string")) {
                                childnodes3.add(childnode2.getFirstChild().getNodeValue());
                            }
                        }
                        array.add(childnodes3);
                    }
                }
            }
            if (! map.isEmpty()) {
                parent.put(parentname, map);
            }else if (! array.isEmpty()) {
                parent.put(parentname, (Object)array);
            }
        }
    }

    /**
     * Returns the key of the first destination whose CSDestinationPhoneNumberList holds a regex
     * matching the whole number, or CSDestinationDefault when none does. For global lookups the
     * first character is dropped whatever it is, so "+4420" is tested as "4420". HashMap iteration
     * order is unspecified, so when two destinations match, which id is returned is not fixed.
     */
    private String findDestinationId(String phoneNumber, boolean isGlobal) {
        String destId = null;
        HashMap<String, Object> dests = null;

        if (isGlobal) {
            dests = globalDestinations;
            phoneNumber = phoneNumber.substring(1).trim();
        } else {
            dests = japaneseDestinations;
        }

        for (Map.Entry<String, Object> entry : dests.entrySet()) {
            HashMap map = (HashMap)entry.getValue();
            if (map.containsKey("CSDestinationPhoneNumberList")) {
                ArrayList<String> datalist = (ArrayList<String>)map.get("CSDestinationPhoneNumberList");
                for (int j=0;j<datalist.size();j++) {
                    if (Pattern.matches(datalist.get(j), phoneNumber)) {
                        destId = (String)entry.getKey();
                        break;
                    }
                }
                // Stops at the first matching destination; entries without a regex list are
                // skipped.
                if (destId != null) {
                    break;
                }
            }
        }

        if (destId == null) {
            destId = "CSDestinationDefault";
        }
        return destId;
    }

    /**
     * Copies the destination's entry from the carrier's global tariff file into a new map. An
     * unknown carrier or destination gives an empty map rather than null.
     */
    private HashMap<String, Object> getCarrierGlobalMap(String carrierId, String destId) {
        HashMap<String, Object> returnList = new HashMap<String, Object>();
        if (carrierGlobalMaps.containsKey(carrierId)) {
            HashMap<String, Object> map = (HashMap<String, Object>) carrierGlobalMaps.get(carrierId);
            if (map.containsKey(destId)) {
                HashMap<String, Object> inmap = (HashMap<String, Object>) map.get(destId);
                returnList.putAll(inmap);
            }
        }
        return returnList;
    }

    /**
     * Returns null for a null or empty number, or when the base tariff for the destination is
     * missing. A number matching no destination gives an empty list. Otherwise the list has two
     * entries: the base CSTariffInfo and the carrier's CSTariffInfo. An entry stays an empty map
     * when it is skipped (a free-call number, the OTHER carrier, or no carrier data). The carrier
     * entry is null when the carrier's destination entry lacks CSTariffInfo.
     */
    private ArrayList<HashMap<String, Object>> getGlobalTariffs(String phoneNumber) {
        HashMap<String, Object> carrierGlobalMap;
        HashMap<String, Object> globaltariff = new HashMap<String, Object>();
        HashMap<String, Object> carierGlobaltariff = new HashMap<String, Object>();
        String destId = null;
        String carrierId = null;
        ArrayList<HashMap<String, Object>> tarifflist = new ArrayList<HashMap<String, Object>>();

        if (phoneNumber == null || phoneNumber.length() == 0) return null;
        phoneNumber = phoneNumber.trim();
        destId = findDestinationId(phoneNumber, true);

        // Returns before the carrier lookup, so callers see an empty list rather than two entries.
        if (destId.equals("CSDestinationDefault") == true) return tarifflist;

        // A number starting with "+" but not "+81" normalizes to null, so this check is false and
        // such numbers always take the base lookup.
        if (isFreeCallNumber(phoneNumber) != true) {
            // call global tariffs
            HashMap<String, Object> map1 = (HashMap<String, Object>)globalTariffs.get(destId);

            if (!(map1 == null || map1.isEmpty())) {
                globaltariff = (HashMap<String, Object>)map1.get("CSTariffInfo");
                if (globaltariff == null || globaltariff.isEmpty()) {
                    Logger.warn("PhoneNumberTariff", "map.get(CSTariffInfo) globaltariff.isEmpty()");
                    return null;
                }
            } else {
                Logger.warn("PhoneNumberTariff", "CSGlobalTariff_050plusMap.get(destId) map.isEmpty()");
                return null;
            }
        }

        // call carrier tariffs
        CallServiceResolver callS = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        // CarrierType.OTHER's name as the channel means no carrier tariff is added.
        carrierId = callS.getCallChannel(context);
        if (!carrierId.equals(CarrierType.OTHER.name())) {

            carrierGlobalMap = this.getCarrierGlobalMap(carrierId, destId);
            if (! (carrierGlobalMap == null || carrierGlobalMap.isEmpty())) {
                carierGlobaltariff = (HashMap<String, Object>)carrierGlobalMap.get("CSTariffInfo");
                if(carierGlobaltariff == null || carierGlobaltariff.isEmpty() == true)
                {
                    Logger.warn("PhoneNumberTariff", "carrierGlobalMap.get(CSTariffInfo) carierGlobaltariff.isEmpty()");
                }
            } else {
                Logger.warn("PhoneNumberTariff", "getCarrierGlobalMap.get(carrierId, destId) carrierGlobalMap.isEmpty()");
            }
        }

        // return tariffs
        tarifflist.add(globaltariff);
        // The order is fixed: base tariff first, carrier tariff second.
        tarifflist.add(carierGlobaltariff);

        return tarifflist;
    }

    /**
     * Same shape as getGlobalTariffs, but for domestic-form numbers, with three differences. The
     * destination comes from the Japanese files. An unmatched number looks up the
     * CSDestinationDefault tariff instead of returning early. The carrier tariff comes from the
     * plan that getCallCategory picks in the carrier's plan file, not from a destination.
     */
    private ArrayList<HashMap<String, Object>> getJapaneseTariffs(String phoneNumber) {
        HashMap<String, Object> carrierPlanMap;
        HashMap<String, Object> japanesetariff = new HashMap<String, Object>();
        HashMap<String, Object> carierPlantariff = new HashMap<String, Object>();
        String destId = null;
        String carrierId = null;
        String planId = null;
        ArrayList<HashMap<String, Object>> tarifflist = new ArrayList<HashMap<String, Object>>();

        if (phoneNumber == null || phoneNumber.length() == 0) return null;
        phoneNumber = phoneNumber.trim();

        // The free-call check comes first, so free-call numbers skip the destination lookup and
        // keep an empty map as the base entry.
        if (isFreeCallNumber(phoneNumber) != true) {
            // call japanese tariffs
            destId = findDestinationId(phoneNumber, false);
            HashMap<String, Object> map2 = (HashMap<String, Object>)japaneseTariffs.get(destId);

            if(!(map2 == null || map2.isEmpty())) {
                japanesetariff = (HashMap<String, Object>)map2.get("CSTariffInfo");
                if(japanesetariff == null || japanesetariff.isEmpty() == true)
                {
                    Logger.warn("PhoneNumberTariff", "map.get(CSTariffInfo) japanesetariff.isEmpty()");
                    return null;
                }
            } else {
                Logger.warn("PhoneNumberTariff", "CSJapaneseTariff_050plusMap.get(destId) map.isEmpty()");
                return null;
            }
        }
        // call carrier tariffs
        CallServiceResolver callS = (CallServiceResolver) SpitzApplication.getServiceObject(2);
        carrierId = callS.getCallChannel(context);
        planId = callS.getCallCategory(context);
        if(!(carrierId.equals(CarrierType.OTHER.name()))){
            carrierPlanMap = getCarrierPlan(carrierId, planId);
            if(!(carrierPlanMap == null || carrierPlanMap.isEmpty()))
            {
                carierPlantariff = (HashMap<String, Object>)carrierPlanMap.get("CSTariffInfo");
                if(carierPlantariff == null || carierPlantariff.isEmpty() == true)
                {
                    Logger.warn("PhoneNumberTariff", "carrierPlanMap.get(CSTariffInfo) carierPlantariff.isEmpty()");
                }
            } else {
                Logger.warn("PhoneNumberTariff", "getCarrierPlanMap.get(carrierId, planId) carrierPlanMap.isEmpty()");
            }
        }
        // return tariffs
        tarifflist.add(japanesetariff);
        tarifflist.add(carierPlantariff);

        return tarifflist;
    }

    /**
     * Routes the number by country and dialling prefix. A null country counts as "jp", and any
     * other country, compared case-sensitively, goes straight to the global lookup. For "jp",
     * prefixes are tested longest first, so "003301081" wins over "0033010" and "00330", and
     * "01081" wins over "010". For example, "0033010441234" becomes "+441234" for the global
     * lookup, and "01081312345678" becomes "0312345678" for the domestic one.
     */
    public ArrayList<HashMap<String, Object>> getTariffs(String phoneNumber, String countryIso)
    {
        String countryCode;

        if ((phoneNumber == null) || (phoneNumber.length() < 1))
        {
            return null;
        }

        if (countryIso == null)
        {
            countryCode = "jp";
        }
        else
        {
            countryCode = countryIso;
        }

        if (0 == "jp".compareTo(countryCode))
        {
            // Only a "+" right after the 184/186 prefix returns null here; other international
            // forms behind it still reach the routing below.
            if (phoneNumber.startsWith("184") || phoneNumber.startsWith("186"))
            {
                phoneNumber = phoneNumber.substring(3);
                phoneNumber = phoneNumber.trim();
                if (phoneNumber.startsWith("+"))
                {
                    return null;
                }
            }
            if (phoneNumber.startsWith("+81"))
            {
                return getJapaneseTariffs("0" + phoneNumber.substring(3).trim());
            }
            else if (phoneNumber.startsWith("+"))
            {
                return getGlobalTariffs(phoneNumber);
            }
            else if (phoneNumber.startsWith("003301081"))
            {
                return getJapaneseTariffs("0" + phoneNumber.substring(9).trim());
            }
            else if (phoneNumber.startsWith("0033010"))
            {
                return getGlobalTariffs("+" + phoneNumber.substring(7).trim());
            }
            else if (phoneNumber.startsWith("00330"))
            {
                // substring(4) keeps the "0" of "00330", so "00330312345678" becomes "0312345678".
                return getJapaneseTariffs(phoneNumber.substring(4).trim());
            }
            else if (phoneNumber.startsWith("01081"))
            {
                return getJapaneseTariffs("0" + phoneNumber.substring(5).trim());
            }
            else if (phoneNumber.startsWith("010"))
            {
                return getGlobalTariffs("+" + phoneNumber.substring(3).trim());
            } else {
                return getJapaneseTariffs(phoneNumber);
            }
        }
        else
        {
            return getGlobalTariffs(phoneNumber);
        }

    }

    /**
     * Picks one rate from a CSTariffInfo-style map of dict0 to dictN entries. It takes the first
     * entry whose CSTariffTimeZone [from, to] contains the start hour, both ends inclusive; the
     * hour comes from startTime in milliseconds in the device's default time zone. A range whose
     * from exceeds its to never matches. When no entry matches, the loop leaves the last entry
     * selected. A null or empty map gives zero.
     */
    public BigDecimal calculateCharge(HashMap<String, Object> tariffs, long duration, long startTime) {
        BigDecimal money = new BigDecimal(0);
        HashMap<String, Object> map = new HashMap<String, Object>();
        long second = 0;
        long callcost = 0;

        if (tariffs == null) {
            return money;
        }

        for (int i = 0; i < tariffs.size(); i++) {
            map = (HashMap<String, Object>)tariffs.get("dict" + i);
            if (map.containsKey("CSTariffTimeZone"))
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                int timenow = calendar.get(Calendar.HOUR_OF_DAY);
                ArrayList<String> timezone = (ArrayList<String>)map.get("CSTariffTimeZone");
                if (Integer.valueOf(timezone.get(0)) <= timenow && timenow <= Integer.valueOf(timezone.get(1))) {
                    break;
                }
            }
        }

        if (! map.isEmpty()) {
            String cost = (String)map.get("CSTariffCharge");
            String sec = (String)map.get("CSTariffSecond");
            // Rates are parsed from their text as BigDecimal, so decimal charges keep exact
            // values.
            BigDecimal charge = new BigDecimal(cost);
            second = Long.valueOf(sec);

            // A CSTariffSecond of 0 skips pricing and leaves the result zero, even when there is
            // an access charge.
            if (second != 0) {
                // every started unit is charged, at least one
                callcost = duration/second;
                // For example, duration 65 with CSTariffSecond "30" gives 65/30 = 2 with remainder
                // 5, so 3 units; at CSTariffCharge "10" that costs 30. A duration of 0 gives 0
                // units, raised to 1.
                if (duration%second != 0 || callcost == 0) {
                    callcost += 1;
                }
                money = charge.multiply(new BigDecimal(callcost));
                // The access charge is added once per call, after the unit charge.
                if (map.containsKey("CSTariffAccessCharge")) {
                    sec = (String)map.get("CSTariffAccessCharge");
                    money = money.add(new BigDecimal(sec));
                }
            }
        }
        return money;
    }

    /**
     * Puts a dialled string into domestic form or returns null. Hyphens, spaces and parentheses
     * are removed. A 184/186 prefix is dropped; a *31# or #31# prefix is dropped only when
     * SpecTable.isNcomFmcB accepts VoipUtils.getIntSetting. A "+" behind either prefix gives null.
     * Then +81, 003301081 and 01081 become "0", and 00330 loses "0033". Other "+", 0033010 and 010
     * forms give null, as does an empty result. For example, "+81 (90) 1234-5678" becomes
     * "09012345678".
     */
    protected String normalizeNumber(String destNumber) {
        String converterNumber = destNumber;
         if (converterNumber == null) return null;
        
        converterNumber = converterNumber.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
        if (converterNumber.startsWith("184") || converterNumber.startsWith("186")) {
            // Both prefixes are three characters long, so one substring drops either.
            converterNumber = converterNumber.substring("184".length()).trim();
            if (converterNumber.startsWith("+")) return null;
        } else if (SpecTable.isNcomFmcB(VoipUtils.getIntSetting(this.context)) && (converterNumber.startsWith("*31#") || converterNumber.startsWith("#31#"))) {
            converterNumber = converterNumber.substring("*31#".length()).trim();
            if (converterNumber.startsWith("+")) return null;
        }
        
        // Longer prefixes are tested before shorter ones that share their start, in the same order
        // as getTariffs.
        if (converterNumber.startsWith("+81")) {
            converterNumber = "0" + converterNumber.substring(3).trim();
        } else if (converterNumber.startsWith("+")) {
            return null;
        } else if (converterNumber.startsWith("003301081")) {
            converterNumber = "0" + converterNumber.substring("003301081".length()).trim();
        } else if (converterNumber.startsWith("0033010")) {
            return null;
        } else if (converterNumber.startsWith("00330")) {
            converterNumber = converterNumber.substring("0033".length()).trim();
        } else if (converterNumber.startsWith("01081")) {
            converterNumber = "0" + converterNumber.substring("01081".length()).trim();
        } else if (converterNumber.startsWith("010")) {
            return null;
        }
        
        if (converterNumber != null && converterNumber.length() != 0) {
            return converterNumber.trim();
        }

        return null;
    }

    /**
     * Matches on the first five characters only. A carrier matches when that prefix contains any
     * of its CSCarrierMNC strings as a substring, not only when it equals one. For example,
     * "1234567" is cut to "12345", which an entry "234" would match. Carriers are tried in dict0,
     * dict1 order and the first match wins. Null input, fewer than five characters or no match
     * gives null.
     */
    public String getCarrierIdFromSim(String mncMcc) {
        ArrayList<String> mccmnc = null;
        String carrierId = null;
        String sub = null;
        if(mncMcc == null || mncMcc.length() < 5)
        {
            Logger.log("PhoneNumberTariff", "getCarrierFromSim: mncMcc=[null] or mncMcc.length() < 5");
            return null;
        }
        sub = mncMcc.substring(0, 5);

            for (int i = 0; i < carrierData.size(); i++) {
            HashMap<String, Object> map = (HashMap<String, Object>)carrierData.get("dict" + i);

            if (map.containsKey("CSCarrierMNC") == true) {

                mccmnc = (ArrayList<String>)map.get("CSCarrierMNC");
                for (int j = 0; j < mccmnc.size(); j++) {
                    if (sub.contains(mccmnc.get(j))) {
                        carrierId = (String)map.get("CSCarrierID");
                        break;
                    }
                }
                if (carrierId != null) {
                    break;
                }
            }
        }

        return carrierId;
    }

    /**
     * Lists [CSCarrierID, CSCarrierName] pairs in file order and skips entries without an id; the
     * name is null when absent.
     */
    public ArrayList<String[]> getCarrierList() {
        ArrayList<String[]> carrierList = new ArrayList<String[]>();
        String[] carrierIdrecord = null;

        for (int i = 0; i < carrierData.size(); i++) {
            HashMap<String, Object> map = (HashMap<String, Object>)carrierData.get("dict" + i);
            if (map.containsKey("CSCarrierID") == true) {
                carrierIdrecord = new String[2];
                carrierIdrecord[0] = (String)map.get("CSCarrierID");
                carrierIdrecord[1] = (String)map.get("CSCarrierName");
                carrierList.add(carrierIdrecord);
            }
        }

        return carrierList;

    }

    /**
     * Returns a copy of the first plan in the carrier's plan file whose CSPlanID equals planId, or
     * an empty map for an unknown carrier or plan. The plan file is read as a root array of dict0
     * to dict(n-1).
     */
    public HashMap<String, Object> getCarrierPlan(String carrierId, String planId) {
        HashMap<String, Object> plan = new HashMap<String, Object>();
        HashMap<String, Object> planMap = new HashMap<String, Object>();

        if(carrierPlanMaps.containsKey(carrierId) == true){
            planMap = (HashMap<String, Object>)carrierPlanMaps.get(carrierId);

            for(int i = 0; i < planMap.size(); i++){
                HashMap<String, Object> map = (HashMap<String, Object>)planMap.get("dict" + i);
                if(map.get("CSPlanID").equals(planId)){
                    plan.putAll((HashMap<String, Object>)planMap.get("dict" + i));
                    break;
                }
            }

        }
        return plan;
    }

    /**
     * Lists every plan of the carrier as [CSPlanID, CSPlanName] in file order; an unknown carrier
     * gives an empty list.
     */
    public ArrayList<String[]> getCarrierPlanList(String carrierId) {
        ArrayList<String[]> planList = new ArrayList<String[]>();
        String[] planIdRecord = null;
        HashMap<String, Object> planMap = new HashMap<String, Object>();

        if(carrierPlanMaps.containsKey(carrierId) == true){
            planMap = (HashMap<String, Object>)carrierPlanMaps.get(carrierId);

            for(int i = 0; i < planMap.size(); i++){
                planIdRecord = new String[2];
                HashMap<String, Object> map = (HashMap<String, Object>)planMap.get("dict" + i);
                planIdRecord[0] = (String)map.get("CSPlanID");
                planIdRecord[1] = (String)map.get("CSPlanName");
                planList.add(planIdRecord);
            }
        }
        return planList;
    }

    /**
     * True when the normalized number starts with any prefix in the detour list. Numbers that
     * normalizeNumber maps to null, such as most international forms, give false.
     */
    public boolean isDetourNumber(String phoneNumber)
    {
        String dstNumber = null;
        if (detourNumbers == null)
        {
            detourNumbers = (ArrayList<String>)freeNaviData.get("detour");
        }

        dstNumber = normalizeNumber(phoneNumber);
        if (dstNumber != null)
        {
            for (int i = 0; i < detourNumbers.size(); i++)
            {
                if (dstNumber.startsWith(detourNumbers.get(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lazy prefix check as isDetourNumber, against the freenavi list.
     */
    public boolean isFreeNaviNumber(String phoneNumber) {
        String dstNumber = null;
        if (freeNaviNumbers == null) {
            freeNaviNumbers = (ArrayList<String>)freeNaviData.get("freenavi");
        }

            dstNumber = normalizeNumber(phoneNumber);
        if (dstNumber != null) {
            for(int i=0;i<freeNaviNumbers.size();i++){
                if(dstNumber.startsWith(freeNaviNumbers.get(i))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans the cursor's phone-number column and returns true at the first free-call number; a
     * null cursor gives false. The cursor is closed on both the found and not-found paths, so
     * callers must not use it afterwards.
     */
    public boolean hasFreeCall(Cursor contactCursor) {
        if (freeCallNumbers == null) {
            freeCallNumbers = (ArrayList<String>) freeCallData.get("free");
        }
        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                do{
                    if(isFreeCallNumber((contactCursor.getString(contactCursor.getColumnIndex(ContactsHelper.COLUMN_PHONE_NUMBER)))) == true){
                        contactCursor.close();
                        return true;
                    }
                }while (contactCursor.moveToNext() == true);
            }
            contactCursor.close();
        }
        return false;
    }

    /**
     * Collects the contact ids that have at least one free-call number. An id equal to the last
     * one added is skipped, so rows grouped by contact give each id once, but the same contact in
     * non-adjacent rows can repeat. Any exception empties the list, and the cursor is closed
     * afterwards in both cases.
     */
    public ArrayList<Long> getFreeCallNumbers(Cursor contactCursor) {
        ArrayList<Long> contactlist = new ArrayList<Long>();
        long contactId = 0;
        String phoneNumber;
        if (contactCursor != null) {
            try {
                if (contactCursor.moveToFirst()) {
                    do {
                        contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsHelper.COLUMN_CONTACT_ID));
                        phoneNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsHelper.COLUMN_PHONE_NUMBER));
                        if (! contactlist.isEmpty()) {
                            if ((contactId != contactlist.get(contactlist.size() - 1)) && (isFreeCallNumber(phoneNumber) == true)) {
                                contactlist.add(contactId);
                            }
                        } else if (isFreeCallNumber(phoneNumber) == true) {
                            contactlist.add(contactId);
                        }
                    } while (contactCursor.moveToNext() == true);
                }
            } catch (Exception e) {
                Logger.error("PhoneNumberTariff", "failed to get Free call list", e);
                contactlist.clear();
            }
            contactCursor.close();
        }
        return contactlist;
    }

    /**
     * Normalizes the number and requires exactly 11 characters, then tests its first seven as an
     * integer against the range list. For example, "01234567890" gives 123456 from "0123456",
     * which is free if a pair such as "123000","123999" contains it.
     */
    public boolean isFreeCallNumber(String phoneNumber) {
        Integer minNum = null;
        Integer maxNum = null;
        Integer value = null;
        
        if (freeCallNumbers == null) {
            freeCallNumbers = (ArrayList<String>)freeCallData.get("free");
        }
        phoneNumber = normalizeNumber(phoneNumber);
        if(phoneNumber == null || phoneNumber.length() != 11){
            return false;
        }

        try {
            // Parses the last four characters only to reject non-numeric ones, which throw and end
            // in false; the value is then overwritten.
            value = Integer.valueOf(phoneNumber.substring(7, 11).trim());

            // ranges are stored as consecutive min/max pairs of the 7-digit prefix
            value = Integer.valueOf(phoneNumber.substring(0, 7).trim());
            // If no earlier pair matched, an odd-sized list makes the read past its unpaired last
            // entry throw, and the method returns false.
            for(int i=0;i<freeCallNumbers.size();i+=2){
                minNum = Integer.valueOf(freeCallNumbers.get(i));
                maxNum = Integer.valueOf(freeCallNumbers.get(i+1));
                if(minNum.intValue() <= value.intValue() && value.intValue() <= maxNum.intValue())
                    return true;
            }
            return false;
        }catch (Exception e) { }
        return false;
    }
}
