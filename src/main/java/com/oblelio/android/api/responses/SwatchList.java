/*
 * Holds a list of Swatch entries set once in the constructor; getSwatches returns that same list,
 * so changes made through it are shared.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;
import java.util.ArrayList;

public class SwatchList implements Serializable {

    private static final long serialVersionUID = 3363062362381909227L;

    private ArrayList<Swatch> swatches;

    public SwatchList(ArrayList<Swatch> swatchList) {
        swatches = swatchList;
    }

    public ArrayList<Swatch> getSwatches() {
        return swatches;
    }
}
