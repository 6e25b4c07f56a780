/*
 * Checked error for geocoding failures; the message puts a fixed prefix before one of the two
 * status codes below.
 */
package com.cytebex.ya.api;

public class YaGeocoderException extends Exception {

    public static String ERROR_PARSING = "ERROR_PARSING";
    public static String ZERO_RESULTS = "ZERO_RESULTS";

    public YaGeocoderException(String detailMessage) {
        super("Yandex Geocoder Fail. Error : " + detailMessage);
    }

}
