package com.landaza.nosmokingalarm.util;

public class Config {

    /**
     * Ends with a slash so each endpoint path is appended directly. The system property
     * nosmoking.server.url points the app at another server, such as a local one.
     */
    private static final String SERVER_URL = System.getProperty("nosmoking.server.url", "https://api.backend.example/");
    public static final String URL_REQUEST_SMS = SERVER_URL + "api/noSmokingSendOtp";
    public static final String URL_VERIFY_OTP = SERVER_URL + "api/noSmokingVerifyOtp";
    public static final String URL_REGISTER = SERVER_URL + "api/noSmokingregister";
    public static final String URL_SAVE_SMOKE_COUNT = SERVER_URL + "api/nosmoking/updateTrackingLog";
    public static final String URL_FETCH_SMOKE_STATS = SERVER_URL + "api/nosmoking/fetchTrackingLog";
    public static final String URL_SAVE_PROFILE_DATA = SERVER_URL + "api/nosmoking/saveProfileSettings";
    /**
     * Empty until a successful OTP check stores the server's uid. It is kept only in memory.
     */
    public static String UID = "";


}
