/*
 * Holds a fixed table of the five supported countries, each with phone code, currency, default
 * city, flag drawable and API URL resource. The current country comes from the id that
 * User.getCountryId reads for the given context. Built on that are helpers for required phone
 * length, phone prefixing, price formatting, filling country views and deriving the API domain.
 * getCountryById builds a new object on every call and throws IllegalArgumentException for an
 * unknown id, so each helper that looks up a stored id fails the same way.
 */
package com.cytebex.google.api.models;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytebex.R;
import com.cytebex.datalayer.User;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Country {

    /**
     * A non-static inner class, filled per country in getCountryById. All five countries set
     * stepChangeSpinner and minimalAddPrice.
     */
    public class Currency {
        public String name;
        public String nameFull;
        public String iso;
        public String symbol;
        public boolean isDecimal;
        public float minimalAddPrice;
        public float stepChangeSpinner;
    }

    public static final int UA_ID = 1;
    public static final int BY_ID = 2;
    public static final int RU_ID = 3;
    public static final int SK_ID = 4;
    public static final int KZ_ID = 5;

    public String iso;
    public String name_en;
    public String name_ru;
    public String code;
    /**
     * A leading digit that appendCountryCodeToPhone drops from ten-digit numbers and
     * appendCodeFixToPhone prepends. It is empty for RU, SK and KZ.
     */
    public String codeFix;
    public String[] examplesStreets;
    public String timeZone;
    public int flag;
    public int flagCarNumber;
    public int id;
    /**
     * A string resource id rather than URL text; getDomainFromApiUrl resolves it with
     * context.getString.
     */
    public int apiUrl;

    public Currency currency;
    public Locality defaultCity;
    public float abonplate;

    public Country() {
        currency = new Currency();
        defaultCity = new Locality();
    }

    /**
     * SK numbers need 9 digits and every other country 10.
     */
    public static int GetRequiredPhoneLength(Context context) {

        int length = 10;
        Country country = Country.getCountryBySharedPref(context);
        if (country.id == Country.SK_ID) {
            length = 9;
        }
        return length;
    }

    public static Country getCountryBySharedPref(Context context) {
        return Country.getCountryById(User.getCountryId(context));
    }

    /**
     * Each entry reads "name_ru (code)", for example "Россия (+7)", in the order of
     * getCountryList.
     */
    public static String[] getCountryStringArray() {
        List<Country> countryList = getCountryList();
        String[] returnList = new String[countryList.size()];
        for (int counter = 0; counter < countryList.size(); counter++) {
            Country current = countryList.get(counter);
            returnList[counter] = String.format("%s (%s)", current.name_ru, current.code);
        }
        return returnList;
    }

    /**
     * The fixed display order is BY, KZ, SK, RU, UA, not ordered by id.
     */
    public static List<Country> getCountryList() {
        List<Country> returnList = new ArrayList<>();

        returnList.add(getCountryById(Country.BY_ID));
        returnList.add(getCountryById(Country.KZ_ID));
        returnList.add(getCountryById(Country.SK_ID));
        returnList.add(getCountryById(Country.RU_ID));
        returnList.add(getCountryById(Country.UA_ID));

        return returnList;
    }

    public static Country getCountryById(int countryId) {
        // A fresh instance each time, so callers can change fields without affecting other
        // lookups.
        Country country = new Country();
        country.id = countryId;

        if (countryId == UA_ID) {
            country.iso = "UA";
            country.name_ru = "Украина";
            country.name_en = "Ukraine";
            country.code = "+380";
            country.codeFix = "0";
            country.timeZone = "Europe/Kiev";
            country.flag = R.drawable.flag_ua;
            country.abonplate = 100f;
            country.examplesStreets = new String[]{"ул. Архитектора Вербицкого", "ул. Артема", "ул. Московская", "ул. Теодора Драйзера"};
            country.currency.iso = "UAH";
            country.currency.name = "грн";
            country.currency.nameFull = "гривна";
            country.currency.symbol = "₴";
            country.currency.isDecimal = true;
            country.currency.minimalAddPrice = 10;
            country.currency.stepChangeSpinner = 1f;
            country.defaultCity.id = 908;
            country.defaultCity.name = "Киев";
            country.defaultCity.adminArea = "Киевкая область";
            country.defaultCity.latitude = 50.4501;
            country.defaultCity.longitude = 30.5234;

            country.apiUrl = R.string.apiUrl_UA;
        } else if (countryId == BY_ID) {
            country.iso = "BY";
            country.name_ru = "Беларусь";
            country.name_en = "Belarus";
            country.code = "+375";
            country.codeFix = "5";
            country.timeZone = "Europe/Minsk";
            country.flag = R.drawable.flag_by;
            country.abonplate = 22000f;
            country.examplesStreets = new String[]{"ул. Авангардная", "ул. Академическая", "ул. Кошевого", "ул. Ленина"};
            country.currency.iso = "BYN";
            country.currency.name = "BYN";
            country.currency.nameFull = "Белорусский рубль";
            country.currency.symbol = "BYN";
            country.currency.isDecimal = true;
            country.currency.minimalAddPrice = 0.1f;
            country.defaultCity.id = 2561;
            country.defaultCity.name = "Минск";
            country.defaultCity.adminArea = "Минская область";
            country.defaultCity.latitude = 53.9;
            country.defaultCity.longitude = 27.5666667;
            country.currency.stepChangeSpinner = 0.5f;

            country.apiUrl = R.string.apiUrl_BY;
        } else if (countryId == RU_ID) {
            country.iso = "RU";
            country.name_ru = "Россия";
            country.name_en = "Russia";
            country.code = "+7";
            country.codeFix = "";
            country.timeZone = "Europe/Moscow";
            country.flag = R.drawable.flag_ru;
            country.abonplate = 400;
            country.examplesStreets = new String[]{"ул. Ильинка", "ул. Большая Никитская", "ул. Пушечная", "ул. Ленина"};
            country.currency.iso = "RUB";
            country.currency.name = "руб";
            country.currency.nameFull = "рубль";
            country.currency.symbol = "₽";
            country.currency.isDecimal = true;
            country.currency.minimalAddPrice = 50f;
            country.defaultCity.id = 2612;
            country.defaultCity.name = "Москва";
            country.defaultCity.adminArea = "Московская область";
            country.defaultCity.latitude = 55.755826;
            country.defaultCity.longitude = 37.6173;
            country.currency.stepChangeSpinner = 10f;

            country.apiUrl = R.string.apiUrl_RU;
        } else if (countryId == SK_ID) {
            country.iso = "SK";
            country.name_ru = "Slovensko";
            country.name_en = "Slovensko";
            country.code = "+421";
            country.codeFix = "";
            country.timeZone = "Europe/Bratislava";
            country.flag = R.drawable.flag_sk;
            country.abonplate = 1f;
            country.examplesStreets = new String[]{"Palisády", "Mudroňova", "Královské údolie", "Gorkého"};
            country.currency.iso = "EUR";
            country.currency.name = "EUR";
            country.currency.nameFull = "Е́вро";
            country.currency.symbol = "€";
            country.currency.isDecimal = true;
            country.currency.minimalAddPrice = 0.1f;
            country.defaultCity.id = 5028;
            country.defaultCity.name = "Bratislava";
            country.defaultCity.adminArea = "Bratislavský Kraj";
            country.defaultCity.latitude = 48.1516988;
            country.defaultCity.longitude = 17.1093063;
            country.currency.stepChangeSpinner = 0.1f;

            country.apiUrl = R.string.apiUrl_SK;
        } else if (countryId == KZ_ID) {
            country.iso = "KZ";
            country.name_ru = "Казахстан";
            country.name_en = "Kazakhstan";
            country.code = "+7";
            country.codeFix = "";
            country.timeZone = "Asia/Oral";
            country.flag = R.drawable.flag_kz;
            country.abonplate = 100;
            country.examplesStreets = new String[]{"ул. Ильинка", "ул. Большая Никитская", "ул. Пушечная", "ул. Ленина"};
            country.currency.iso = "KZT";
            country.currency.name = "тңг";
            country.currency.nameFull = "тенге";
            country.currency.symbol = "₸";
            country.currency.isDecimal = false;
            country.currency.minimalAddPrice = 50f;
            country.defaultCity.id = 5347;
            country.defaultCity.name = "Уральск";
            country.defaultCity.adminArea = "Западно-Казахстанская область";
            country.defaultCity.latitude = 51.222382;
            country.defaultCity.longitude = 51.373421;
            country.currency.stepChangeSpinner = 10f;

            country.apiUrl = R.string.apiUrl_KZ;
        } else {
            throw new IllegalArgumentException("Country with id: " + countryId + " no supported");
        }
        return country;
    }

    /**
     * Drops the leading codeFix digit only from ten-digit numbers that start with it. For UA
     * ("+380", "0"), "0501234567" becomes "+380501234567". Any other input, or an empty codeFix,
     * just gets the code prepended.
     */
    public String appendCountryCodeToPhone(String phone) {
        String fullPhone;
        if (phone.length() == 10 && codeFix.length() > 0 && phone.charAt(0) == codeFix.charAt(0)) {
            fullPhone = code + phone.substring(1);
        } else {
            fullPhone = code + phone;
        }
        return fullPhone;
    }

    public String appendCodeFixToPhone(String phone) {
        return codeFix + phone;
    }


    public CharSequence formatPrice(double price) {
        return formatPrice(price, false);
    }

    public CharSequence formatPrice(double price, boolean symbolUse) {
        String shortName;
        shortName = (symbolUse ? currency.symbol : currency.name);
        DecimalFormat.getInstance();
        // Whole amounts print without decimals, so 100.0 gives "100 грн". Fractional amounts use
        // two decimals in the default locale, so 0.5 gives "0.50 BYN" or the locale's equivalent
        // separator.
        String moneyText = "" + (((int) price) == price ? ((int) price) + " " + shortName : String.format("%.2f", price) + " " + shortName);

        return moneyText;
    }

    /**
     * Shows the country's flag, Russian name and phone code in the given views, whose ids must
     * point to an ImageView and two TextViews. The country id is saved to the user settings only
     * when setDefaultCountry is false.
     */
    public static void updateCountryControls(Activity activity, int countryId, int imageViewResourceId, int phoneLabelResourceId, int codeLabelResourceId, boolean setDefaultCountry) {
        Country country = getCountryById(countryId);
        ImageView countryImage = (ImageView) activity.findViewById(imageViewResourceId);
        countryImage.setImageResource(country.flag);
        TextView countryText = (TextView) activity.findViewById(phoneLabelResourceId);
        countryText.setText(country.name_ru);
        TextView codeText = (TextView) activity.findViewById(codeLabelResourceId);
        codeText.setText(country.code);
        if (!setDefaultCountry) {
            User.setCountryId(activity, countryId);
        }
    }


    public static String getDomainFromApiUrl(Context context) {
        return getDomainFromApiUrl(context, null);
    }

    public static String getDomainFromApiUrl(Context context, String newApiPart) {
        return getDomainFromApiUrl(context, newApiPart, false);
    }

    public static String getDomainFromApiUrl(Context context, String newApiPart, boolean withoutProtocol) {
        String domainToReturn = "";
        if (!TextUtils.isEmpty(newApiPart)) {
            newApiPart = "/" + newApiPart;
        } else {
            newApiPart = "";
        }

        try {
            String apiUrl = context.getString(getCountryBySharedPref(context).apiUrl);
            URL countryApiUrl = new URL(apiUrl);
            String countryProtocol = countryApiUrl.getProtocol() + "://";

            if (withoutProtocol) {
                countryProtocol = "";
            }

            domainToReturn = countryProtocol + countryApiUrl.getHost() + newApiPart;

            // getPort is -1 when the URL names no port. Only an explicit port other than 80 is
            // appended, so an explicit 443 is kept.
            if (countryApiUrl.getPort() != -1 && !(countryApiUrl.getPort() == 80)) {
                domainToReturn = countryProtocol + countryApiUrl.getHost() + ":" + countryApiUrl.getPort() + newApiPart;
            }

        } catch (MalformedURLException e) {
            // A malformed resource URL is rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException("ApiUrl invalidating in URL parse process. Cause: ", e);
        }
        return domainToReturn;
    }
}
