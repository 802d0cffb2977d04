/*
 * Event names and attribute keys for analytics logging, kept as string constants in two nested
 * classes with no state or methods. Events holds readable event titles, and Keys holds mostly
 * hyphenated lowercase attribute names that go with those events.
 */
package com.calnolix.mylockenforesb.utils;

public class FabricLogger {

    public static class Events {

        public static final String REGISTRATION = "Registration";

        public static final String NEW_TOKEN = "New Token Assigned";

        public static final String NOTIFICATION = "Notification";

        /**
         * The three login events share the Login PTW/NoPTW title; success and error add a suffix,
         * so each outcome is logged as its own event.
         */
        public static final String LOGIN_REQUEST = "Login PTW/NoPTW";

        public static final String LOGIN_SUCCESS = "Login PTW/NoPTW - Success";

        public static final String LOGIN_ERROR = "Login PTW/NoPTW - Error";

        public static final String PRE_PHOTO = "Pre Photo";

        public static final String POST_PHOTO = "Pre Photo";

        public static final String REPORT_HAZARD = "Report Hazard";

        public static final String LONE_WORKER_EMERGENCY = "Lone Worker Emergency";

        public static final String CANCEL_LONE_WORKER = "Cancel Lone Worker";

        public static final String WORK_LOGOUT_SUCCESS = "Work Logout - success";

        public static final String WORK_LOGOUT_ERROR = "Work Logout - error";
    }

    public static class Keys{

        public static final String PHONE_NUMBER = "phone-number";
        public static final String ESB_CODE = "esb-validation-code";
        public static final String TOKEN = "token";
        /**
         * WORK_LOGOUT_PTW and REPORT_WORK_PTW hold the same string ptw, and WORK_LOGOUT_STATUS
         * matches the status request key kWorkEndStatus in Constants.
         */
        public static final String WORK_LOGOUT_PTW = "ptw";
        public static final String WORK_LOGOUT_LONE_ID = "lone-id";
        public static final String WORK_LOGOUT_STATUS = "status";
        public static final String REPORT_WORK_LOCATION = "location";
        public static final String REPORT_WORK_INTERNAL = "internal";
        public static final String REPORT_WORK_PTW = "ptw";
        public static final String REPORT_WORK_MISSION = "mission";
        public static final String REPORT_WORK_ID = "report-work-identifier";
        public static final String REPORT_TYPE = "report-type";
        public static final String REPORT_DESCRIPTION = "description";
        /**
         * Names a count of pictures, not the pictures themselves.
         */
        public static final String REPORT_PICTURES = "pictures-count";
        public static final String NOTIFICATION_TYPE = "notification-type";
        public static final String NOTIFICATION_TITLE = "notification-title";

        public static final String NOTIFICATION_MESSAGE = "notification-message";
        public static final String ENVIRONMENT = "environment";
    }
}
