/*
 * Result of redeeming a gift card: balance and amount as strings, plus a Coupons group that holds
 * a total amount and an array of CouponInfo entries, each with method, description, name, amount
 * and id.
 */
package com.oblelio.android.api.responses;

public class RedeemGiftCard extends BaseResponse{

    private static final long serialVersionUID = -7296372879449015304L;

    public String balance;

    public String amount;
    
    public Coupons coupons;
    
    public class Coupons{
    	public String amount;
    	
    	public CouponInfo[] coupons;
    }
    
    public class CouponInfo{
    	public String method;
    	
    	public String desc;
    	
    	public String name;
    	
    	public String amount;
    	
    	public int id;
    }
}
