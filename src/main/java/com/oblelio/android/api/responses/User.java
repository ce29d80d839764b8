/*
 * Profile record filled from JSON, with snake_case keys mapped through SerializedName and nested
 * objects for two social accounts, subscriptions and an order; Serializable so a whole profile can
 * be stored or passed.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {
	
	private static final long serialVersionUID = 3841839618622741067L;
	
	public String email;
	
	@SerializedName("first_name")
	public String firstName;
	
	@SerializedName("last_name")
	public String lastName;
	
	public long uid;
	public String username;
	public String gender;
	public String birthday;
	public String link;
	public String zip;
	
	public SocialUserInfo facebook;
	public SocialUserInfo google;
	
	/**
	 * Balance arrives as text, not as a number.
	 */
	public String balance;
	
	@SerializedName("order_count")
	public long orderCount;
	
	@SerializedName("is_employee")
	public boolean isEmployee;
	
	@SerializedName("is_admin")
	public boolean isAdmin;
	
	public Subscriptions subscriptions;
	
	/**
	 * The fully qualified name picks the package-level Order type, not the nested User.Order
	 * declared below.
	 */
	public com.oblelio.android.api.responses.Order order;
	
	public class Subscriptions implements Serializable {
		public boolean daily;
	}
	
	public class Order {
		public String id;
		public String total;
	}
	
}
