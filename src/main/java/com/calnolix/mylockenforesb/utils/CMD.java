package com.calnolix.mylockenforesb.utils;

/**
 * Command names sent as the "cmd" request parameter; the server matches them by exact text.
 */
public class CMD {

    //Registration
    public static final String APP_REGISTRATION = "APP_REGISTRATION";

    //Validation
    public static final String APP_VALIDATION = "APP_VALIDATION";

    //Site Info
    public static final String COUNTY_SITE_INFO = "COUNTY_SITE_INFO";

    public static final String SITE_INFO = "SITE_INFO";

    //WT typwe list
    public static final String WO_TYPE_LIST = "WO_TYPE_LIST";

    //Report HAzard type list
    public static final String HAZARD_TYPE = "REPORT_HAZARD_TYPE";

    /**
     * INIT_HAZARD and REPORT_HAZARD carry the same text, so the server cannot tell them apart.
     */
    public static final String INIT_HAZARD = "REPORT_HAZARD";

    //Login
    public static final String LOGIN = "LOGIN";

    //Logout
    public static final String LOGOUT = "LOGOUT";

    //Validity
    public static final String CHECK_VALIDITY = "CHECK_VALIDITY";

    //Check PTW
    public static final String CHECK_PTW = "CHECK_PTW";

    //Lone Worker
    public static final String LONE_WORKER = "LONE_WORKER";

    //Lone Worker Cancel
    public static final String LONE_WORKER_CANCEL = "LONE_WORKER_CANCEL";

    //Lone Worker No anaswered
    public static final String LONE_WORKER_NOT_ANSWERED = "LONE_WORKER_NOT_ANSWERED";

    //Lone Worker Need Emergency
    public static final String LONE_WORKER_NEED_EMERGENCY = "LONE_WORKER_NEED_EMERGENCY";

    //Report Hazard
    public static final String REPORT_HAZARD = "REPORT_HAZARD";

    //Update location
    public static final String LOCATION_FINDER = "LOCATION_FINDER";

    //Report Hazard Mission
    public static final String REPORT_HAZARD_MISSION = "REPORT_HAZARD_MISSION";

    //Development Work Pre
    public static final String PRE_INSTALLATION = "DEVELOPMENT_WORK_PREINSTALL";

    //Post installation
    public static final String POST_INSTALLATION = "DEVELOPMENT_WORK_POSTINSTALL";

    //Late Exit
    public static final String LATE_EXIT = "LATE_EXIT";

    //Rigging work check
    public static final String RIGGING_WORK_CHECK = "RIGGING_WORK_CHECK";

    //App Token Register
    public static final String APP_TOKEN_REGISTER = "APP_TOKEN_REGISTER";

    //Direction Authoriser
    public static final String DIRECTION_AUTHORISER = "DIRECTION_AUTHORISER";

    //Action Permit to work
    public static final String ACTION_PTW = "ACTION_PTW";

    //No lone worker
    public static final String NO_LONE_WORKER= "NO_LONE_WORKER";
}
