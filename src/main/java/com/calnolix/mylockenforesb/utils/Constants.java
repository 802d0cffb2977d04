/*
 * String keys for stored settings, request parameters and server JSON fields, plus the integer
 * response codes the server returns, all as public static final constants. Many status pairs
 * mirror each other as a positive success code and its negated failure code, such as 1 and -1 for
 * registration. Several keys share one wire string, so the same JSON field can be reached through
 * more than one name.
 */
package com.calnolix.mylockenforesb.utils;

/**
 * Constants that are used to pass and read info across activities and
 * objects
 */
public class Constants {
    /**
     * Key for the user phone
     */
   public static final String kUserPhone = "phone";

    /**
     * Key for the firebase token
     */
    public static final String kFirebaseToken = "fb_token";

    /**
     * Key for the user OS version
     */
    public static final String kUserOS = "os";

    /**
     * Key for the phone APP version
     */
    public static final String kUserApp = "app_version";

    /**
     * Key for the phone model/device
     */
    public static final String kUserDev = "device";

    /**
     * Key for the user Id
     */
    public static final String kUserId = "identifier";

    /**
     * Key for the user latitude
     */
    public static final String kUserLat = "latitude";


    /**
     * Key for the user longitude
     */
    public static final String kUserLon = "longitude";

    /**
     * Key for the user profile
     */
    public static final String kUserProfile = "user_profile";

    /**
     * Key for the user is signed in
     */
    public static final String kUserLog = "logged_in";

    /**
     * User profile contractor
     */
    public static final int kUserContractor = 1;

    /**
     * User profile Internal
     */
    public static final int kUserInternal = 2;

    /**
     * No Sites default response for sites by county
     */
    public static final String kNoSites = "{\"\":\"\"}";

    /**
     * Default position
     */
    public static final String kLocationName =  "site_name";
    /**
     * Unlike the keys around it, this holds a readable phrase with a space rather than a
     * snake_case key.
     */
    public static final String kLocationUser = "Current position";
    /**
     * kLocationLat and kLocationLon hold the same latitude and longitude strings as kUserLat and
     * kUserLon, so they name the same field.
     */
    public static final String kLocationLat = "latitude";
    public static final String kLocationLon = "longitude";

    /**
     * The U-suffixed keys differ from site_name, latitude and longitude only by the trailing U, so
     * a second position stored beside the first does not overwrite it in the same key-value map.
     */
    public static final String kLocationNameU =  "site_nameU";
    public static final String kLocationLatU = "latitudeU";
    public static final String kLocationLonU = "longitudeU";

    //RESPONSE CODES
    public final static String kStatusResponseCode = "responseCode";
    /**
     * Server replies carry the status code under responseCode and the payload under message; for
     * the work-order type list, DevelopmentWorkAsyncTask parses message as a JSON array held in a
     * string.
     */
    public final static String kStatusResponseMessage = "message";

    //BASIC PARAMETERS
    public final static String kBPCMD = "cmd";
    /**
     * The cmd key carries one of the CMD command strings, as DevelopmentWorkAsyncTask does with
     * WO_TYPE_LIST; phone, app_version and device match kUserPhone, kUserApp and kUserDev, while
     * the OS key here is os_version, not the os of kUserOS.
     */
    public final static String kBPphone = "phone";
    public final static String kBPpwd = "pwd";
    public final static String kBPapp = "app_version";
    public final static String kBPOs = "os_version";
    public final static String kBPdevice = "device";
    public final static String kBPts = "ts";
    public final static String kBPlang = "language";

    //REGISTRATION
    public final static int kStatusRegistrationOK = 1;
    /**
     * Failure is the negated success code here and in most later pairs: validation 2, location 5,
     * authentication 6, site info 7, validity 8, type hazard 9, init hazard 10, wind 14, action
     * 16, pre 100, post 101, report hazard 102, login 300 and late exit 1000.
     */
    public final static int kStatusRegistrationKO = -1;

    /**
     * Sites keys
     */
    public static final String kSitesByCounty = "sites";
    public static final String kSite = "site";
    /**
     * Site JSON field names; kSiteName, kSiteLat and kSiteLon repeat the strings of kLocationName,
     * kLocationLat and kLocationLon, so those keys read the same fields.
     */
    public static final String kSiteId = "id";
    public static final String kSiteNumber = "site_number";
    public static final String kSiteName = "site_name";
    public static final String kSiteLat = "latitude";
    public static final String kSiteLon = "longitude";
    public static final String kSiteLocal = "local_address";
    public static final String kSiteAddress = "site_address";
    public static final String kSiteLocation = "site_location";
    public static final String kSiteCounty = "county";
    public static final String kSiteSafety ="site_safety";
    public static final String kSiteType ="structure_type";
    public static final String kSiteHeight = "structure_height";
    public static final String kSiteGeneral = "general_comments";
    public static final String kSiteCabin = "cabin_access";
    public static final String kSiteMewp =  "mewp_access";
    public static final String kSiteFall =  "fall_arrest_type";
    public static final String kSiteClimb =  "safe_to_climb_exp";

    /**
     * Its value is the same text as its name.
     */
    public static final String QUAUENAME =  "QUAUENAME";

    /**
     * Same county string as kSiteCounty, so both read the same JSON field.
     */
    public static final String kSiteCountyName = "county";
    public static final String kSiteDistance = "distance";

    public static final String kSi = "SI";
    /**
     * Mission Confirmation
     */

    public final static int kStatusValidationOK = 2;
    public final static int kStatusValidationKO = -2;

    /**
     * offset distance
     */
    public final static int kStatusLocationOK = 5;
    public final static int kStatusLocationKO = -5;

    /**
     * Site info
     */
    public final static int kStatusSiteInfoOK = 7;
    public final static int kStatusSiteInfoKO = -7;

    /**
     * Initialitsation hazard
     */
    public final static int kStatusInitHazOK = 10;
    public final static int kStatusInitHazKO = -10;

    /**
     * Type hazard
     */
    public final static int kStatusTypeHazOK = 9;
    public final static int kStatusTypeHazKO = -9;

    /**
     * Wind Alert
     */
    public final static int kStatusWindOK = 14;
    public final static int kStatusWindKO = -14;

    /**
     * windCheck is a key, not a code; the wind check results 400 and -200 do not follow the
     * mirrored-sign pattern of the OK/KO pairs.
     */
    public final static String windCheck = "wind_check";
    public final static int kStatusWindCorrect = 400;
    public final static int kStatusWindIncorrect = -200;

    /**
     * Action
     */
    public final static int kStatusActionOK = 16;
    public final static int kStatusActionKO = -16;

    /**
     * Authentication
     */
    public final static int kStatusAuthOK = 6;
    public final static int kStatusAuthKO = -6;

    /**
     * Check Validity
     */
    public final static int kStatusCheckValOK = 8;
    public final static int kStatusCheckValKO = -8;

    public final static int kStatusCaseNotExisting = -500;

    /**
     * Check PTW
     */
    public final static int kStatusCheckPTWOK = 1100;
    /**
     * The PTW check codes sit at 1100 and 1101, apart from the validity codes, and -900 has no
     * positive twin.
     */
    public final static int kStatusCheckPTWNeedSync = 1101;
    public final static int kStatusPTWNoAccess = -900;

    /**
     * Validity results fall into two bands, 500 and 502 to 504, then 600 to 603, and -600 is the
     * negation of kStatusCheckValOKValidated.
     */
    public final static int kStatusCheckPWTKOValidated = -600;
    public final static int kStatusCheckValOKNoDeclared = 500;
    public final static int kStatusCheckValKeyNotDeclared = 502;
    public final static int kStatusCheckValOKIDBlock = 503;
    public final static int kStatusCheckValKeyNeedDeclared = 504;
    public final static int kStatusCheckValOKMissionOpen = 601;
    public final static int kStatusCheckValOKValidated = 600;
    public final static int kStatusCheckValOKMissionBlock = 602;
    public final static int kStatusCheckValOKExpired = 603;


    /**
     * Lone Worker Actions responses
     */
    public final static int kStatusLoneOK = 200;
    /**
     * kStatusLoneKO, kStatusLoneNotKO, kStatusLoneCancelKO and kStatusLoneNeedKO all equal -400,
     * so a switch on a response code can hold only one case label for them; the success codes 200
     * to 204 differ per action.
     */
    public final static int kStatusLoneKO = -400;

    public final static int kStatusLoneNotKO = -400;
    public final static int kStatusLoneNoOK = 203;

    public final static int kStatusLoneCancelOK = 201;
    public final static int kStatusLoneCancelKO = -400;

    public final static int kStatusLoneNotAnsweredOK = 204;

    public final static int kStatusLoneNeedOK = 202;
    public final static int kStatusLoneNeedKO = -400;

    /**
     * PTW Work action responses
     */
    public final static int kStatusLoginOK = 300;
    /**
     * Login uses 300 and -300; -700 and -701 add PTW-specific failures, and kStatusPTWIncorrect
     * below also holds -700, so a comparison against either constant matches the same reply.
     */
    public final static int kStatusLoginKO = -300;

    public final static int kStatusLoginPTWKO = -700;

    public final static int kStatusLoginPTWKoNoMission = -701;

    /**
     * Preinstallation action responses
     */
    public final static int kStatusPreOK = 100;
    public final static int kStatusPreKO = -100;

    /**
     * Postinstallation action responses
     */
    public final static int kStatusPostOK = 101;
    public final static int kStatusPostKO = -101;

    /**
     * Development work type list response
     */
    public final static int kStatusDevelopmentWTOK = 0;

    /**
     * Report hazard
     */
    public final static int kStatusRepHazOK = 102;
    public final static int kStatusRepHazKO = -102;

    /**
     * Advance Exit Responses
     */
    public final static int kStatusLateOK = 1000;
    public final static int kStatusLateKO = -1000;

    /**
     * Exceptions
     */
    public final static int kExcepPTWLogin = -2000;

    /**
     * No Lone Worker
     */
    public final static int kStatusNoLoneOK = 6000;

    /**
     * PTW Expired
     */
    public final static int kStatusPTWExpired = -4000;

    /**
     * Logout action responses
     */
    public final static int kStatusLogoutPtwNoInit = -3000;
    /**
     * Logout codes do not mirror: success is 3000 and failure -3001, while -3000 is held by
     * kStatusLogoutPtwNoInit.
     */
    public final static int kStatusLogoutOK = 3000;
    public final static int kStatusLogoutKO = -3001;

    /**
     * DevelopmentWorkAsyncTask checks for this code and then loads nothing.
     */
    public final static int kStatusPhoneActivated = -800;

    public final static int kStatusPTWIncorrect = -700;

    public final static int kStatusFieldRequired = -998;


    /**
     * SMS validation values
     */
    public final static String kValidationSMS = "sms_code";
    public final static String kValidationESB = "esb_code";

    /**
     * kAuthName, kAuthDistance, kAuthLat and kAuthLon reuse the strings of kSite, kSiteDistance,
     * kSiteLat and kSiteLon.
     */
    public static final String kAuthSite = "athoriser_location";
    public static final String kAuthNear =  "nearme";
    public static final String kAuthName =  "site";
    public static final String kAuthDistance = "distance";
    public static final String kAuthLat = "latitude";
    public static final String kAuthLon = "longitude";


    /**
     * Work keys
     */
    public static final String kWorkId = "id";
    /**
     * The id string is shared with kSiteId and kReportId, and kWorkInternal's caseid with
     * kValidityCase.
     */
    public static final String kWorkName = "name";

    public static final String kWorkInternal = "caseid";

    public static final String kWorkType = "wt";

    public static final String kWorkTypeS = "wts";

    /**
     * The two fields DevelopmentWorkAsyncTask reads from each entry of the work-order type list.
     */
    public static final String kWorkTypeID = "wo_id";
    public static final String kWorkTypeDescription = "wo_type_description";

    /**
     * kWorkPTW, kWorkMission and kWorkSite share their strings with kValidityPTW, kValidityMission
     * and kReportSite.
     */
    public static final String kWorkPTW = "ptw";

    public static final String kWorkTableId = "tableId";

    public static final String kWorkMission = "mission";

    public static final String kWorkSite = "site";

    public static final String kWorkLocation = "location";

    public static final String kWorkPre = "preinstall";

    public static final String kWorkPost = "postinstall";

    public static final String kWorkLone = "lone";

    public static final String kLoneSelected = "";

    public static final String kWorkRigging = "rigging";
    public static final String kWorkWindStatus = "wind_status";

    /**
     * End work request keys
     */
    public static final String kWorkEndLoneid = "loneid";
    /**
     * The loneid string here is the same as kLateLone, kLoneWorkerId and kReportLoneId.
     */
    public static final String kWorkEndwptw = "wptw";
    public static final String kWorkEndStatus = "status";


    public static final String kPrePictureTaken = "pre_picture_taken";

    /**
     * End work post info
     */
    public static final String kPostPictureTaken = "post_picture_taken";

    /**
     * Login keys response
     */
    public static final String kLateHour = "lateexit";
    public static final String kLateLone = "loneid";

    /**
     * Field not required
     */
    public static final String kWorkJobWithoutPTW = "###PTW###";
    /**
     * Marker values under Field not required: one string for a job without a PTW, one for neither
     * PTW nor work type, and -1 as the integer work type.
     */
    public static final String kWorkJobWithoutWT = "NOT_PTW_NOT_WT";
    public static final int kWorkTypeWithoutPWT = -1;


    /**
     * Lone worker request keys
     */
    public static final String kLoneWorkerId = "loneid";
    public static final String kLoneWorkerAction ="action";
    public static final String kLoneWorkerOption1 ="";
    public static final String kLoneWorkerIsLone = "islone";

    /**
     * Check Validity
     */
    public static final String kValidityMission = "mission";
    public static final String kValidityPTW = "ptw";
    public static final String kValidityCase = "caseid";

    /**
     * Report hazard
     */
   public static final String kReportId = "id";
   public static final String kReportType = "type";
   public static final String kReportHazardType = "hazardtype";
   public static final String kReportDescription = "description";
   public static final String kReportPicture = "picture";
   public static final String kReportLoneId = "loneid";
   public static final String kReportSite = "site";
   public static final String kReportMission = "mission";

   /**
    * Report mission
    */
   public static final int kMaxMissionNumber = 8;
   public static final int kMaxCaseNumber = 5;

    /**
     * Firebase notifications
     */
    public static final String kFirebaseNotificationCount = "PENDING_NOTIFICATIONS";
}
