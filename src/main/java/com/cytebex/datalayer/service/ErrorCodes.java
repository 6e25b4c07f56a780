/*
 * Names integer result and error codes. They cover requests, uploads, authorisation, orders,
 * offers, drivers, device binding, SMS sending and notifications. They are plain int constants
 * with no lookup table, so any check against them compares raw numbers, such as the code
 * IQWebService passes to IQWebServiceProtocol.errorResult.
 */
package com.cytebex.datalayer.service;

public class ErrorCodes {

    /**
     * Positive codes start at 1, but declaration order does not follow numeric order and no
     * constant here holds 56. A new code therefore needs a value checked against every existing
     * one, since two equal values could not be told apart by anything comparing them.
     */
    public static final int NO_VALID_REQUEST = 1;
    public static final int REQUEST_OPER_COMPLETE = 2;
    public static final int FILE_NO_IMAGE = 3;
    public static final int FILE_ABOVE_MAX_SIZE = 4;
    public static final int ERROR_AUTH = 5;
    public static final int NO_PAYMENT = 6;
    public static final int NO_CHANGE_PERSONAL = 7;
    public static final int DRIVER_NO_FOUND = 8;
    public static final int ORDER_NO_FOUND = 9;
    public static final int ORDER_NO_WAIT = 10;
    public static final int OFFER_REMOVED = 11;
    public static final int ORDER_IS_TIMEOUT = 12;
    public static final int OFFER_NO_FOUND = 13;
    public static final int PRICE_ABOVE_MAX = 14;
    public static final int IS_ALREADY_VERIFY = 15;
    public static final int VERIFY_CODE_NO_VALID = 16;
    public static final int PHONE_NO_VERIFY = 17;
    public static final int DEVICE_UUID_EMPTY = 18;
    public static final int DEVICE_UUID_BIND_ANOTHER_DEVICE = 19;
    public static final int DEVICE_UUID_ALREADY_BINDING = 20;
    public static final int CODE_SMS_IS_SENDING = 21; // (на номер) уже отправляем
    public static final int REQUEST_ABOVE_LIMIT = 22; // (что-то) повторно отправили, нельзя чаще все отправлять
    public static final int DRIVERS_AROUND_RADIUS_NO_FOUND = 23;
    public static final int ORDER_IS_VOTING = 24;
    public static final int DRIVER_NO_ACCEPT_THIS_ORDER = 25;
    public static final int WAY_POINTS_ABOVE_MAX = 26;
    public static final int CITY_NO_FOUND = 27;
    public static final int WRONG_COUNT_ABOVE_MAX = 28;
    public static final int ORDER_IS_CANCEL = 29;
    public static final int OFFER_CANCEL = 30;
    public static final int OFFER_TOOK_ANOTHER = 31;
    public static final int USER_NO_FOUND = 32;
    public static final int USER_WITH_TOKEN_EMPTY = 33;
    public static final int INVALID_ACCESS_TOKEN = 34;
    public static final int GOOGLE_EMPTY_RESPONSE = 35;
    public static final int GOOGLE_NO_STATUS_OK = 36;
    public static final int OFFER_TIMEOUT = 37;
    public static final int REQUEST_NO_FOUND = 38;
    public static final int PRICE_ABOVE_MIN = 39;
    public static final int DONE_NO_ACTIVE_ORDER = 40;
    public static final int ACTIVE_NO_ACCEPTED_ORDER = 41;
    public static final int ACCEPT_NO_WAIT_ORDER = 42;
    public static final int ORDER_ALREADY_CANCELED = 43;
    public static final int USER_NO_AUTH = 44;
    public static final int NO_VALID_TYPE = 45;
    public static final int NO_FIND_ACTION = 46;
    public static final int CLIENT_CANCEL_ORDER = 47;
    public static final int NO_PAYMENT_PERCENTAGE = 48;
    public static final int ORDER_CANNOT_CANCEL_IN_DONE_STATUS = 49;
    public static final int CANNOT_REMOVE_ACCEPT_OFFER = 50; //попытка удалить то, что нельзя. нельзя удалять предложения - если водитель принял заказ.
    public static final int ORDER_INCORRECT_STATUS = 51; //некоректный статус для заказа. нужна проверка state заказа и действия, которые мы с ним хотим выполнить
    public static final int ORDER_CANNOT_CANCEL_IN_ARRIVED_STATUS = 52;
    public static final int ORDER_CANNOT_CANCEL_IN_WILLGOING_STATUS = 53;
    public static final int DISTANCE_ABOVE_LIMIT = 54; //дистанция превысела MAX значение
    public static final int DRIVER_CANCEL_ORDER = 55;
    /**
     * Holds 62 although it sits between 55 and the run from 57 to 61.
     */
    public static final int ACCEPT_SLEEP_AHEAD_OF_TIME = 62; //соглашаемся на sleep заказ на предварительное время
    /**
     * These variants share the subject of code 23 but carry their own values, so a check for 23
     * does not match them.
     */
    public static final int DRIVERS_AROUND_RADIUS_NO_FOUND_WITH_CALL = 57;
    public static final int DRIVERS_AROUND_RADIUS_NO_FOUND_WITH_CALL_WEB = 58;
    public static final int BLOCK_SEND_SMS_FROM_IP_ADDRESS = 59;
    public static final int ORDER_COULD_NOT_ACCEPTED = 60;
    public static final int CANNOT_CONTINUE_ORDER = 61; //что заказ не может быть возвращен в состояние active
    public static final int NO_AFFECTED_CHANGE_NOTIFY_STATE = 63;
    public static final int NOTIFY_ARRIVED_FOREIGN_DRIVER = 64; //прибыл иностранный водитель
    public static final int NOTIFY_NO_SLEEP_ORDER = 65; //нет заказа раньше времени для уведомления
    public static final int NOTIFY_NO_ACTIVE_ORDER = 66; //нет активного заказа для уведомления
    public static final int NO_POSSIBLE_ACCEPT_CURRENT_PROVISIONAL_ORDER = 67; //нельзя принять текущий предварительный заказ

    /**
     * IQWebService.notifySuccess treats a reply code of 0 as success and calls _error only for
     * other codes, so this value never reaches errorResult by that path.
     */
    public static final int ERROR_SEND_SMS = 0;

    /**
     * Same value as IQWebService.ERROR_CODE_IO_EXCEPTION, which _throw sends for every transport
     * failure and every reply it cannot parse.
     */
    public static final int ERROR_CODE_IO_EXCEPTION = -1;
}
