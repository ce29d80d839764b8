/*
 * A size choice with a code, a name, a department and a rank. As a product detail choice, it shows
 * its code as the title and uses its numeric id as the key.
 */
package com.oblelio.android.api.responses;

import com.oblelio.android.activities.ProductDetailActivity;

import java.io.Serializable;

public class Size implements Serializable, ProductDetailActivity.Choice {
    
    private static final long serialVersionUID = -8246273329069201603L;

    public int id;

    public String code;

    public String name;

    public String department;

    public int rank;

	@Override
	public String getTitle() {
		return code;
	}

	@Override
	public int getId() {
		return id;
	}
}
