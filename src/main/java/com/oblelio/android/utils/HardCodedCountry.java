/*
 * Fixed table of supported countries, with the code the app's API uses, the ISO two-letter code
 * and minimum lengths for phone number, postal code and city. A static block fills two maps, one
 * keyed by each code, once the constants exist. The two lookups never return null: a null or
 * unknown code yields Unknown, whose codes are empty strings.
 */
package com.oblelio.android.utils;

import java.util.HashMap;

public enum HardCodedCountry {
    Australia("AU", "AU", 9, 4),
    Canada("CA", "CA", 10, 6),
    France("FR", "FR", 10, 5),
    Germany("DE", "DE", 2, 5),
    HongKong("HK", "HK", 8, 0),
    Italy("IT", "IT", 6, 5),
    Japan("JP", "JP", 10, 7),
    Mexico("MX", "MX", 10, 5),
    NewZealand("NZ", "NZ", 6, 4),
    Russia("RU", "RU", 10, 6),
    Singapore("SG", "SG", 8, 6, 0),
    SouthKorea("KR", "KR", 9, 3),
    Switzerland("CH", "CH", 9, 4),
    /**
     * This is the only entry whose API code differs from its ISO code, so "UK" is found only
     * through findByJtApiCode and "GB" only through findByIsoTwoLetterCode.
     */
    UnitedKingdom("UK", "GB", 10, 5),
    UnitedStates("US", "US", 10, 5),
    /**
     * Unknown can use these two fields in its arguments because they are compile-time constants,
     * even though enum constants are created before the class's other static fields.
     */
    Unknown("", "", HardCodedCountry.MIN_PHONE_DIGITS_UNKNOWN, HardCodedCountry.MIN_ZIPCODE_DIGITS_UNKNOWN);

    private static final HashMap<String, HardCodedCountry> COUNTRIES_BY_JT_API_CODE;
    private static final HashMap<String, HardCodedCountry> COUNTRIES_BY_ISO_TWO_LETTER_CODE;
    public static final int MIN_PHONE_DIGITS_UNKNOWN = 1;
    public static final int MIN_ZIPCODE_DIGITS_UNKNOWN = 0;

    private final String jtApiCode;
    private final String isoTwoLetterCode;
    private final int minPhoneDigits;
    private final int minZipDigits;
    private final int minCityLength;

    static {
        // The maps are filled here and not in the constructor because enum constructors cannot
        // touch non-constant static fields. A duplicate key would leave only the later constant in
        // the map.
        HardCodedCountry[] countries = HardCodedCountry.values();

        COUNTRIES_BY_JT_API_CODE = new HashMap<String, HardCodedCountry>(countries.length);

        for (HardCodedCountry country : HardCodedCountry.values()) {
            COUNTRIES_BY_JT_API_CODE.put(country.jtApiCode, country);
        }

        countries = HardCodedCountry.values();

        COUNTRIES_BY_ISO_TWO_LETTER_CODE = new HashMap<String, HardCodedCountry>(countries.length);

        for (HardCodedCountry country : HardCodedCountry.values()) {
            COUNTRIES_BY_ISO_TWO_LETTER_CODE.put(country.isoTwoLetterCode, country);
        }
    }

    HardCodedCountry(final String jtApiCode, final String isoTwoLetterCode,
                     final int minPhoneDigits, final int minZipDigits,
                     final int minCityLength )
    {
        this.jtApiCode = jtApiCode;
        this.isoTwoLetterCode = isoTwoLetterCode;
        this.minPhoneDigits = minPhoneDigits;
        this.minZipDigits = minZipDigits;
        this.minCityLength = minCityLength;
    }

    /**
     * Every country built with this constructor gets a minimum city length of 1. Singapore is the
     * only entry that sets 0 through the five-argument form.
     */
    HardCodedCountry(final String jtApiCode, final String isoTwoLetterCode,
                     final int minPhoneDigits, final int minZipDigits) {
        this(jtApiCode, isoTwoLetterCode, minPhoneDigits, minZipDigits, 1);
    }

    /**
     * Lookup is an exact, case-sensitive map match, so "us" gives Unknown, and an empty string
     * matches Unknown itself.
     */
    public static HardCodedCountry findByJtApiCode(final String jtApiCode) {
        HardCodedCountry country = null;
        if (jtApiCode != null) {
            country = COUNTRIES_BY_JT_API_CODE.get(jtApiCode);
        }
        if (country == null) {
            country = Unknown;
        }
        return country;
    }

    /**
     * Same fallback as findByJtApiCode, but keyed by ISO code, so "GB" finds UnitedKingdom.
     */
    public static HardCodedCountry findByIsoTwoLetterCode(final String isoTwoLetterCode) {
        HardCodedCountry country = null;
        if (isoTwoLetterCode != null) {
            country = COUNTRIES_BY_ISO_TWO_LETTER_CODE.get(isoTwoLetterCode);
        }
        if (country == null) {
            country = Unknown;
        }
        return country;
    }

    public String getJtApiCode() {
        return jtApiCode;
    }

    public String getIsoTwoLetterCode() {
        return isoTwoLetterCode;
    }

    public int getMinPhoneDigits() {
        return minPhoneDigits;
    }

    public int getMinZipDigits() {
        return minZipDigits;
    }

    public int getMinCityLength() {
        return minCityLength;
    }
}
