/*
 * Response carrying a list of Question entries under the "questions" key, on top of the
 * BaseResponse fields.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;
import java.util.List;

public class QuestionsResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = 9209674615347047611L;

    public List<Question> questions;
}
