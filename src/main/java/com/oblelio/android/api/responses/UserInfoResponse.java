/*
 * Response pairing a User profile with a default edition read from the JSON key default_edition;
 * either stays null when its key is absent.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfoResponse extends BaseResponse implements Serializable {
	
	private static final long serialVersionUID = -2324752715601129551L;

	public User user;
	
	@SerializedName("default_edition")
	public ThrillistEdition defaultEdition;
	
}
