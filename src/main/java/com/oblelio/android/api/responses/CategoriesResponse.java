/*
 * Response that carries the list of categories.
 */
package com.oblelio.android.api.responses;

import java.util.List;

public class CategoriesResponse extends BaseResponse {

    private static final long serialVersionUID = 1083762218539510437L;

    public List<Category> categories;
}
