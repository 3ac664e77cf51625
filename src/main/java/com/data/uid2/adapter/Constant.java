/*
 * Keys a caller puts in the parameter map given to the UID2 manager, selecting the user identity
 * to send, the test endpoint or a custom server address.
 */
package com.data.uid2.adapter;

public class Constant {

    /**
     * TradeDesk 广告平台自定义参数
     */
    public final static String TTD_EMAIL = "ttd_email";
    public final static String TTD_EMAIL_HASH = "ttd_email_hash";
    public final static String TTD_PHONE = "ttd_phone";
    public final static String TTD_PHONE_HASH = "ttd_phone_hash";
    public final static String TTD_TEST = "ttd_test";
    public final static String TTD_SERVERURL = "ttd_server_url";
}
