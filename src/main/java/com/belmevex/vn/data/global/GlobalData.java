/*
 * Holds process-wide state as static fields that any class reads and writes through static
 * accessors: login and customer details, push-message scratch data, server options, location, and
 * a build flavour flag. Nothing is instance-based, so every caller shares one copy, and a value
 * set by one screen is seen by all others until the process ends. The flavour in appType also
 * drives the resource lookups at the bottom, which pick drawables and icons per flavour, so
 * changing it at runtime changes what later lookups return.
 */
package com.belmevex.vn.data.global;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belmevex.vn.R;
import com.belmevex.vn.data.object.CustCID;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GlobalData {
    /**
     * Defaults to eup. getId and getIcon both branch on this value, so it must be set before they
     * are called for their results to match the flavour.
     */
    public static AppType appType = AppType.eup;
    public static String GCM_TOKEN = "";
    public static String IMEI = "";
    public static String SESSION_ID = "";
    /**
     * SID, Team_ID, Cust_ID, Cust_Name, Cust_IMID and Web_Version start as null, while most other
     * strings here start empty, so a check for an unset value must allow for null.
     */
    private static String SID;

    private static String gcmstarttime = "";
    private static String gcmendtime = "";
    private static boolean GcmMsgClear = false;
    /**
     * The getters for this list and unusualPaperForGcm return the live list, so a caller's add or
     * clear changes the shared copy. The setters store the caller's list reference itself.
     */
    private static List<String> gcmdetail = new ArrayList<>();
    private static List<UnusualPaperForGcm> unusualPaperForGcm = new ArrayList<>();

    private static JSONObject Options;
    private static String countryType = "0";
    private static String servletType = "tw";
    private static String CoName = "";
    private static String Account = "";
    private static String Password = "";
    private static String Team_ID;
    private static String Cust_ID;
    private static String Cust_Name;
    private static String Cust_IMID;
    private static String Web_Version;

    public static double Lat = 0.0;
    public static double Long = 0.0;

    public static String getSID() {
        return SID;
    }

    public static void setSID(String SID) {
        GlobalData.SID = SID;
    }

    private static int backusecount = 0;


    public static int getBackusecount() {
        return backusecount;
    }

    /**
     * Takes no argument: each call adds one to the count, so three calls starting from zero leave
     * getBackusecount returning 3. Nothing in this class resets it.
     */
    public static void setBackusecount() {
        GlobalData.backusecount = backusecount+1;
    }


    public static String getGcmToken() {
        return GCM_TOKEN;
    }

    public static void setGcmToken(String gcm_token) {
        GCM_TOKEN = gcm_token;
    }

    public static String getIMEI() {
        return IMEI;
    }

    public static void setIMEI(String iMEI) {
        GlobalData.IMEI = iMEI;
    }

    public static String getSessionId() {
        return SESSION_ID;
    }

    public static void setSessionId(String sessionId) {
        GlobalData.SESSION_ID = sessionId;
    }

    public static String getGcmstarttime() {
        return gcmstarttime;
    }

    public static void setGcmstarttime(String gcmstarttime) {
        GlobalData.gcmstarttime = gcmstarttime;
    }

    public static String getGcmendtime() {
        return gcmendtime;
    }

    public static void setGcmendtime(String gcmendtime) {
        GlobalData.gcmendtime = gcmendtime;
    }

    public static boolean isGcmMsgClear() {
        return GcmMsgClear;
    }

    public static void setGcmMsgClear(boolean gcmMsgClear) {
        GcmMsgClear = gcmMsgClear;
    }

    public static List<String> getGcmdetail() {
        return gcmdetail;
    }

    public static void setGcmdetail(List<String> gcmdetail) {
        GlobalData.gcmdetail = gcmdetail;
    }

    public static List<UnusualPaperForGcm> getUnusualPaperForGcm() {
        return unusualPaperForGcm;
    }

    public static void setUnusualPaperForGcm(List<UnusualPaperForGcm> unusualPaperForGcm) {
        GlobalData.unusualPaperForGcm = unusualPaperForGcm;
    }

    public static JSONObject getOptions() {
        return Options;
    }

    public static void setOptions(JSONObject options) {
        Options = options;
    }

    public static String getCountryType() {
        return countryType;
    }

    public static void setCountryType(String countryType) {
        GlobalData.countryType = countryType;
    }

    public static String getServletType() {
        return servletType;
    }

    public static void setServletType(String servletType) {
        GlobalData.servletType = servletType;
    }

    public static String getCoName() {
        return CoName;
    }

    public static void setCoName(String coName) {
        CoName = coName;
    }

    public static String getAccount() {
        return Account;
    }

    public static void setAccount(String account) {
        Account = account;
    }

    public static String getPassword() {
        return Password;
    }

    public static void setPassword(String password) {
        Password = password;
    }

    public static String getTeam_ID() {
        return Team_ID;
    }

    public static void setTeam_ID(String team_ID) {
        Team_ID = team_ID;
    }

    public static String getCust_ID() {
        return Cust_ID;
    }

    public static void setCust_ID(String cust_ID) {
        Cust_ID = cust_ID;
    }

    public static String getCust_Name() {
        return Cust_Name;
    }

    public static void setCust_Name(String cust_Name) {
        Cust_Name = cust_Name;
    }

    public static String getCust_IMID() {
        return Cust_IMID;
    }

    public static void setCust_IMID(String cust_IMID) {
        Cust_IMID = cust_IMID;
    }

    /**
     * Starts as an empty list, so callers can iterate it before setListCustCID runs. Like the
     * other lists, it is handed out and replaced by reference.
     */
    private static List<CustCID> listCustCID = new ArrayList<>();

    public static List<CustCID> getListCustCID() {
        return listCustCID;
    }

    public static void setListCustCID(List<CustCID> list) {
        listCustCID = list;
    }
    private static boolean isSmallText = false;
    public static boolean isSmallText() {
        return isSmallText;
    }

    public static void setIsSmallText(boolean isSmall) {
        isSmallText = isSmall;
    }

    public static String getWeb_Version() {
        return Web_Version;
    }

    public static void setWeb_Version(String wv) {
        Web_Version = wv;
    }

    public enum picType {
        logo, dog, smalldog
    }

    public enum AppType {
        eup, vneup, eupvn, eupmy, eupth,eupid,chitc
    }

    /**
     * Maps a picture kind to a drawable id for the current appType. logo and dog only have entries
     * for eup and vneup; for any other flavour those cases break out of the switch and the method
     * returns 0, which is not a resource id. smalldog picks the vneup image only for vneup and the
     * eup image for every other flavour, so that case never yields 0.
     */
    public static int getId(picType pn) {
        switch (pn) {
            case logo:
                if (appType == AppType.eup) {
                    return R.drawable.logo_enu;
                } else if (appType == AppType.vneup) {
                    return R.drawable.logo_enu;
                }
                break;
            case dog:
                if (appType == AppType.eup) {
                    return R.drawable.doglogo;
                } else if (appType == AppType.vneup) {
                    return R.drawable.vndoglogo;
                }
                break;
            case smalldog:
                if (appType == AppType.vneup) {
                    return R.drawable.tool_vneup_logo_small;
                } else {
                    return R.drawable.tool_eup_logo_small;
                }
        }
        return 0;
    }

    /**
     * Every flavour except vneup has its own case, so the default branch is reached only for
     * vneup. The chitc icon comes from mipmap rather than drawable resources.
     */
    public static int getIcon() {
        switch (appType) {
            case eup:
                return R.drawable.icon_s_vneup;
            case eupvn:
                return R.drawable.icon_r;
            case eupmy:
                return R.drawable.icon_r_my;
            case eupth:
                return R.drawable.icon_r_th;
            case eupid:
                return R.drawable.icon_id;
            case chitc:
                return R.mipmap.ic_launcher_chitc;
            default:
                return R.drawable.icon_r_vneup;
        }
    }

    /**
     * Matches the full file name, extension included and case-sensitive, against three names.
     * "forbiddenroad" without ".mp3", or any other name, falls through to the abc clip. A null
     * name throws NullPointerException.
     */
    public static int getSound(String soundName) {


        if (soundName.equals("not_alcohol_test.mp3")){
            return R.raw.not_alcohol_test;
        }

        if (soundName.equals("abnormal_alcohol_test.mp3")){
            return R.raw.abnormal_alcohol_test;
        }

        if (soundName.equals("forbiddenroad.mp3")){
            return R.raw.forbiddenroad;
        }

        else{
            return R.raw.abc;
        }


    }


    /**
     * A package that is not installed makes getApplicationInfo throw NameNotFoundException, which
     * propagates to the caller. A package that declares no icon yields 0.
     */
    public static int getIconFromManifest(String packageName, Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        return applicationInfo.icon;
    }
}
