/*
 * Response carrying suggested search terms.
 */
package com.oblelio.android.api.responses;

import java.util.List;

public class SearchAutocompleteResponse extends BaseResponse {
	private static final long serialVersionUID = 8157098893652070004L;

	public List<String> terms;
	
	/**
	 * True whenever the key was present, even if the list is empty.
	 */
	public boolean hasTerms()
	{
		return terms != null;
	}
}
