/*
 * Flattens an FAQsResponse into two parallel lists of strings with matching indices. Each category
 * adds its name as a header entry, followed by its FAQs. The answers list puts an empty string at
 * the header position, so answers.get(i) always belongs to questions.get(i).
 */
package com.oblelio.android.events;

import com.oblelio.android.api.responses.FAQsResponse;

import java.util.ArrayList;
import java.util.List;

public class FAQEvent {

    private List<String> questions;
    private List<String> answers;

    public FAQEvent(FAQsResponse faqsResponse) {
        // A null response gives two empty lists, not null ones, so the getters never return null.
        if(faqsResponse == null) {
            questions = new ArrayList<>();
            answers = new ArrayList<>();
        } else {
            questions = getFAQQuestionCollection(faqsResponse);
            answers = getFAQAnswerCollection(faqsResponse);
        }
    }

    public List<String> getQuestions() {
        return questions;
    }

    public List<String> getAnswers() {
        return answers;
    }

    private List<String> getFAQQuestionCollection(FAQsResponse faqsResponse) {
        // The capacity is only a starting size; the list grows to categories plus FAQs, and a null
        // response field throws a NullPointerException.
        List<String> questions = new ArrayList<>(faqsResponse.response.faqCategories.size());
        for (final FAQsResponse.FaqCategoryItem faqCategory : faqsResponse.response.faqCategories) {
            questions.add(faqCategory.category.name);
            for (final FAQsResponse.Faq faq : faqCategory.faqs) {
                questions.add(faq.faq);
            }
        }
        return questions;
    }

    private List<String> getFAQAnswerCollection(FAQsResponse faqsResponse) {
        // For category A with FAQs q1,q2 and category B with q3, the lists are questions
        // [A,q1,q2,B,q3] and answers ["",a1,a2,"",a3], both of length 5.
        List<String> answers = new ArrayList<>(faqsResponse.response.faqCategories.size());
        for (final FAQsResponse.FaqCategoryItem faqCategory : faqsResponse.response.faqCategories) {
            // Empty answer lines up with the category header in the questions list.
            answers.add("");
            for (final FAQsResponse.Faq faq : faqCategory.faqs) {
                answers.add(faq.answer);
            }
        }
        return answers;
    }
}
