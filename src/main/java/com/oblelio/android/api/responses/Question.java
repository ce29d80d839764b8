/*
 * One question with a numeric id and its text.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;

public class Question implements Serializable {
    private static final long serialVersionUID = -7000851538256811297L;

    public int id;
    
    public String text;
}
