/*
 * Response whose editions field receives an array of editions; it is Serializable so whole
 * instances can be stored or passed intact.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class ThrillistEditionsResponse extends BaseResponse implements Serializable {
	
	private static final long serialVersionUID = 3426279127280371772L;
	
	public ThrillistEdition[] editions;
	
}
