/*
 * Shared settings: the server base URL, the preferences file name and integer result codes.
 */
package com.cyralio.ewms.util;

public class Constants {
    /**
     *  Server specific data: the system property ewms.url where it is set, else this address
     */
    public static final String URL = System.getProperty("ewms.url", "http://192.168.0.33:8088/ewms");

    /**
     * Key information
     */
    public static final String SHARED_PREF = "ewms_shared_pref";

    /**
     * Result codes: 1 is success, 0 is a network problem, and negative values are specific
     * failures. They are Integer objects, so compare them with equals.
     */
    public static final Integer DATA_SUCCESS = 1;
    public static final Integer ERROR_NETWORK_PROBLEM = 0;
    public static final Integer ERROR_COLLECTION_CENTER_NOT_SCAN = -1;
    public static final Integer ERROR_WEIGHT_ALREADY_EXISTS =  -2;
    public static final Integer ERROR_OTHER_HCF_QR_CODE =  -3;
    public static final Integer INVALID_USER =  -4;
    public static final Integer INVALID_QR_CODE =  -5;
}
