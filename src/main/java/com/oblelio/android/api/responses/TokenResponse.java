/*
 * Token reply whose access_token and expires_in keys are mapped onto fields, with success judged
 * from those fields.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;
import com.oblelio.android.utils.StringHelper;

public class TokenResponse extends BaseResponse {
	
	@SerializedName("access_token")
	public String accessToken;
	
	@SerializedName("expires_in")
	public long expiresIn;
	
	public String scope;
	public String error;

	/**
	 * Success needs accessToken to be non-empty by StringHelper and expiresIn above zero; a token
	 * "abc" with expires_in 0 counts as failure whatever error holds.
	 */
	@Override
	public boolean isSuccess() {
		return !StringHelper.isNullOrEmpty(accessToken) && (expiresIn > 0);
	}

}
