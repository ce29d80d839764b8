/*
 * Countries, each with an optional list of states, read only through getters. The has-methods
 * treat null and empty lists alike; the getters can return null, so call the has-methods first.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;
import java.util.List;

/**
 * Country and state codes are the values that address params send.
 */
public class CountriesResponse extends BaseResponse {

    private static final long serialVersionUID = -5226640291316424350L;

    private List<Country> countries;

    public boolean hasCountries() {
        return countries != null && !countries.isEmpty();
    }

    public List<Country> getCountries() {
        return countries;
    }

    public static class Country implements Serializable {

        private static final long serialVersionUID = 4399810563325938208L;

        private String code;

        private String name;

        private List<State> states;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public boolean hasStates() {
            return states != null && !states.isEmpty();
        }

        public List<State> getStates() {
            return states;
        }
    }

    public static class State implements Serializable {

        private static final long serialVersionUID = -3306212781565370012L;

        private String code;

        private String name;

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
