/*
 * FAQ response whose nesting runs response, then faq_categories, then for each item one category
 * name and its list of question and answer pairs.
 */
package com.oblelio.android.api.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The FAQs are grouped by category under the response key.
 */
public class FAQsResponse extends BaseResponse {

    private static final long serialVersionUID = 8151432519316607315L;

    public FaqCategories response;

    public static class FaqCategories implements Serializable {

        private static final long serialVersionUID = -4560263017645311452L;

        @SerializedName("faq_categories")
        public List<FaqCategoryItem> faqCategories;
    }

    public static class FaqCategoryItem implements Serializable {

        private static final long serialVersionUID = 1775096304957003190L;

        public FaqCategory category;

        public List<Faq> faqs;
    }

    public static class FaqCategory implements Serializable {

        private static final long serialVersionUID = -8806305651466219374L;

        public String name;
    }

    public static class Faq implements Serializable {

        private static final long serialVersionUID = 6625807343154190327L;

        public String faq;

        public String answer;
    }
}
