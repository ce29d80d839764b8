package com.oblelio.android.api.params;

import com.google.gson.annotations.SerializedName;

public class ContactParams {

    @SerializedName("question_id")
    public int questionId;

    public String email;

    public String name;

    public String comment;

    public ContactParams(int questionId, String email, String name, String comment) {
        this.questionId = questionId;
        this.email = email;
        this.name = name;
        this.comment = comment;
    }
}
