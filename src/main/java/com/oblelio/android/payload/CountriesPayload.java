/*
 * Precomputes lookup views over a list of countries so callers can read the code and name lists,
 * find a country by code, and find a state within a country without rescanning. The constructor
 * copies the input list and derives every other field from it, one pass per field; nothing in this
 * class changes them afterwards, though the getters return the internal lists themselves. Each
 * state code and name list is built in the same order as its country's getStates(), and
 * findStateByCountryAndCode relies on that to turn a code's index into a State.
 */
package com.oblelio.android.payload;

import com.oblelio.android.api.responses.CountriesResponse;
import com.oblelio.android.utils.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountriesPayload implements Serializable {
    private static final long serialVersionUID = 1627906771556732964L;

    /**
     * Copy of the constructor's list, so later changes to the caller's list do not show here;
     * index i here is the same country as index i in countryCodes and countryNames.
     */
    private final ArrayList<CountriesResponse.Country> countries;
    private final ArrayList<String> countryCodes;
    private final ArrayList<String> countryNames;
    /**
     * Keyed by country code; if two countries share a code, the later one in the input wins
     * because put overwrites.
     */
    private final HashMap<String,CountriesResponse.Country> countriesByCode;
    /**
     * Only countries whose hasStates() is true get an entry, so for any other country
     * getStateCodes and getStateNames return null rather than an empty list.
     */
    private final HashMap<CountriesResponse.Country,ArrayList<String>> stateCodesByCountry;
    private final HashMap<CountriesResponse.Country,ArrayList<String>> stateNamesByCountry;

    public CountriesPayload(List<CountriesResponse.Country> countries) {
        this.countries = new ArrayList<>(countries);
        // Each list builder walks countries in input order, which keeps codes, names and the
        // copied list aligned by index.
        this.countryCodes = buildCountryCodesList(countries);
        this.countryNames = buildCountryNamesList(countries);
        this.countriesByCode = buildCountriesByCodeMap(countries);
        this.stateCodesByCountry = buildStateCodesByCountry(countries);
        this.stateNamesByCountry = buildStateNamesByCountry(countries);
    }

    private ArrayList<String> buildCountryCodesList(List<CountriesResponse.Country> countries) {
        ArrayList<String> countryCodes = new ArrayList<>(countries.size());
        for (CountriesResponse.Country country : countries) {
            countryCodes.add(country.getCode());
        }
        return countryCodes;
    }

    private ArrayList<String> buildCountryNamesList(List<CountriesResponse.Country> countries) {
        ArrayList<String> countryNames = new ArrayList<>(countries.size());
        for (CountriesResponse.Country country : countries) {
            countryNames.add(country.getName());
        }
        return countryNames;
    }

    private HashMap<String,CountriesResponse.Country> buildCountriesByCodeMap(List<CountriesResponse.Country> countries) {
        HashMap<String,CountriesResponse.Country> countriesByCodeMap = new HashMap<String, CountriesResponse.Country>(countries.size());
        for (CountriesResponse.Country country : countries) {
            countriesByCodeMap.put(country.getCode(),country);
        }
        return countriesByCodeMap;
    }

    /**
     * For each country with states, index i of its code list is the code of getStates().get(i);
     * the lookup in findStateByCountryAndCode depends on this.
     */
    private HashMap<CountriesResponse.Country,ArrayList<String>> buildStateCodesByCountry(List<CountriesResponse.Country> countries) {
        HashMap<CountriesResponse.Country,ArrayList<String>> stateCodesByCountry = new HashMap<CountriesResponse.Country, ArrayList<String>>();
        for (CountriesResponse.Country country : countries) {
            if (country.hasStates()) {
                List<CountriesResponse.State> states = country.getStates();
                ArrayList<String> stateCodes = new ArrayList<>(states.size());
                for (CountriesResponse.State state : states) {
                    stateCodes.add(state.getCode());
                }
                stateCodesByCountry.put(country, stateCodes);
            }
        }
        return stateCodesByCountry;
    }

    private HashMap<CountriesResponse.Country,ArrayList<String>> buildStateNamesByCountry(List<CountriesResponse.Country> countries) {
        HashMap<CountriesResponse.Country,ArrayList<String>> stateNamesByCountry = new HashMap<CountriesResponse.Country, ArrayList<String>>();
        for (CountriesResponse.Country country : countries) {
            if (country.hasStates()) {
                List<CountriesResponse.State> states = country.getStates();
                ArrayList<String> stateNames = new ArrayList<>(states.size());
                for (CountriesResponse.State state : states) {
                    stateNames.add(state.getName());
                }
                stateNamesByCountry.put(country, stateNames);
            }
        }
        return stateNamesByCountry;
    }

    public ArrayList<CountriesResponse.Country> getCountries() {
        return countries;
    }

    public ArrayList<String> getCountryCodes() {
        return countryCodes;
    }

    public ArrayList<String> getCountryNames() {
        return countryNames;
    }

    public ArrayList<String> getStateCodes(CountriesResponse.Country country) {
        return stateCodesByCountry.get(country);
    }

    public ArrayList<String> getStateNames(CountriesResponse.Country country) {
        return stateNamesByCountry.get(country);
    }

    public CountriesResponse.Country findCountryByCode(String countryCode) {
        return countriesByCode.get(countryCode);
    }

    /**
     * Returns null when country is null, stateCode is null or empty, the country has no states, or
     * no state has that code. Otherwise the code's index in the precomputed list selects the
     * State, and with duplicate codes indexOf picks the first. For codes [AL, AK, AZ] and
     * stateCode AK the index is 1, so getStates().get(1) is returned.
     */
    public CountriesResponse.State findStateByCountryAndCode(CountriesResponse.Country country, String stateCode) {
        if ((country != null)  // ensure we have a valid country
                && !StringHelper.isNullOrEmpty(stateCode) // ensure we have a stateCode
                && country.hasStates()) { // is there even a chance for a match?
            // The hasStates() check above means an entry was made for this country at
            // construction, provided it was one of the countries passed in.
            ArrayList<String> stateCodes = stateCodesByCountry.get(country);
            if (stateCodes.contains(stateCode)) {
                return country.getStates().get(stateCodes.indexOf(stateCode)); // return the matching State
            }
        }
        return null;
    }
}
