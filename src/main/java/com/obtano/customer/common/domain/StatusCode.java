/*
 * Holds the constants that client code compares against server replies. String codes are response
 * status codes, and the int values are coupon and order states. The FIELD_ strings are key names
 * rather than codes.
 */
package com.obtano.customer.common.domain;

public class StatusCode {

    /**
     * These codes are compared as strings with equals, so "0000" does not match "0" or the number
     * 0.
     */
    public static final String SUCCESS = "0000";
    /**
     * PassengerTcpService checks this code before reading any command code, and it sends the user
     * to the login screen whenever it appears.
     */
    public static final String USER_NOT_LOGIN = "4001";

    // 优惠卷状态
    public static final int COUPONS_NOT_USE = 1;
    /**
     * Coupon states run 1 to 4 and are separate from the GET_COUPONS_ results further down, even
     * though both sets start at 1.
     */
    public static final int COUPONS_USED = 2;
    public static final int COUPONS_EXPIRED = 3;
    public static final int COUPONS_TRANSFER = 4;

    //订单状态
    public final static int BOOK_CAR = 2;
    /**
     * Order states start at 2 with BOOK_CAR and rise as the order moves on to FINISHED_ORDER at 5;
     * UNSUBSCRIBED_CAR at 6 sits outside that sequence.
     */
    public final static int BOOKED_CAR = 3;
    public final static int IN_SERVICE = 4;
    public final static int FINISHED_ORDER = 5;
    public final static int UNSUBSCRIBED_CAR = 6;

    public final static String ORDER_NOT_EXIST = "1801";
    public static final String ORDER_CAN_NOT_PAY = "1805";
    public static final String ORDER_STATUS_INVALID = "1806";

    public final static String COUPON_INVALID="1902";
    public final static String COUPON_STATUS_INVALID="1905";

    /** 叫车App, 通知车辆时, 无司机应答 */
    public static final String NOT_CAR_ANSWER = "1002";

    /** 虚幻车辆不能服务 */
    public static final String ORDER_BAD_RECORD_ERROR = "1810";

    /** 超过服务时间 */
    public static final String OUT_ORDER_SERVICE_TIME = "1813";

    /** 超过预约接机时间 */
    public static final String OUT_ORDER_PICKUP_TIME = "1814";

    /** 机场航班不存在 */
    public static final String FLIGHT_NO_NOT_FOUND = "1417";


    /**
     * These strings are field names used as keys, not status values, so they must never be
     * compared against a status code.
     */
    public static final String FIELD_RESULT = "result";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_STATUS_CODE = "statusCode";
    public static final String FIELD_STATUS_MSG = "statusMessage";
    public static final String FIELD_SUCCESS = "success";

    /** 优惠券活动判断可用的结果常量 */
    public static final int GET_COUPONS_ENABLE = 1;
    /** 优惠券不可用，原因:用户已参加活动 */
    public static final int GET_COUPONS_JOIN_ACTIVITY = 2;
    /** 优惠券不可用，原因:此优惠券被锁定 */
    public static final int GET_COUPONS_LOCK = 3;
    /** 优惠券不可用，原因:此优惠券已领完 */
    public static final int GET_COUPONS_GOT = 4;
}
