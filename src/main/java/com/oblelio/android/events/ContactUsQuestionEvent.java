/*
 * Delivers a list of contact-us Questions to subscribers, holding the list exactly as it was
 * passed in.
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.Question;

import java.util.List;

public class ContactUsQuestionEvent {
    List<Question> questions;

    public ContactUsQuestionEvent(List<Question> questions) {
        this.questions = questions;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
