/*
 * Plain FAQ entry built in code from a category id, question and answer; unlike most types here,
 * it is not Serializable.
 */
package com.oblelio.android.api.responses;

public class SimpleFAQItem {
    public int categoryId;
    public String question;
    public String answer;
    
    public SimpleFAQItem(int categoryId, String question, String answer)
    {
        this.categoryId = categoryId;
        this.question = question;
        this.answer = answer;
    }
}
