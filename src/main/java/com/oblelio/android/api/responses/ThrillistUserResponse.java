/*
 * Response carrying a single flag read from the JSON key is_tl_user through Gson's SerializedName
 * mapping; a missing key leaves it false.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

public class ThrillistUserResponse extends BaseResponse {
	
	private static final long serialVersionUID = 5916208613804812502L;
	
	@SerializedName("is_tl_user")
	public boolean isThrillistUser;
	
}
