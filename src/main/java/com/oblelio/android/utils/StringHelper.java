package com.oblelio.android.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.oblelio.android.R;
import com.oblelio.android.views.CustomEditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class StringHelper {

    static final int MIN_EMAIL_ADDRESS_LENGTH = 5;

    public static ArrayList<String> arrayToList(String[] source_array) {
        ArrayList<String> source_list = new ArrayList<String>();
        for (String str : source_array) {
            source_list.add(str);
        }
        return source_list;
    }

    /**
     * Returns the first exact, case-sensitive match, or -1. A null or empty str always gives -1
     * without touching the array.
     */
    public static int indexOfString(String[] strings, String str) {
        if (!isNullOrEmpty(str)) {
            for (int i = 0; i < strings.length; i++) {
                if (str.equals(strings[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /*
     * Converts just the first letter of a string to upper case, while leaving the rest of the string as is
     */
    public static String toFirstLetterUpperCase(String input) {
        if (!isNullOrEmpty(input)) {
            String i = input.substring(0,1).toUpperCase();
            String o = i.concat(input.substring(1));
            return o;
        }
        return input;
    }

    public static String toUpperCaseSafe(String input) {
        return input != null ? input.toUpperCase() : input;
    }

    public static String toLowerCaseSafe(String input) {
        return input != null ? input.toLowerCase() : input;
    }

    public static String trimSafe(String input) {
        return input != null ? input.trim() : input;
    }

    public static void setTextSafe(TextView textView, String text) {
        if (textView != null && text != null) {
            textView.setText(text);
        }
    }

    public static Float toFloatSafe(String value) {
        // Null or empty yields 0.
        return ((value == null) || value.isEmpty()) ? 0 : Float.valueOf(value);
    }

    public static Long toLongSafe(String value) {
        if (!isNullOrEmpty(value)) {
            try {
                return Long.valueOf(value);
            }
            catch (NumberFormatException e) {
                // ignore and return null
            }
        }
        return null;
    }

    public static Double toDoubleSafe(String value) {
        if (!isNullOrEmpty(value)) {
            try {
                return Double.valueOf(value);
            }
            catch (NumberFormatException e) {
                // ignore and return null
            }
        }
        return null;
    }

    /**
     * Check if an email address is valid.
     *
     * @param customEditText
     * @return true if valid, otherwise false.
     */
    public static boolean isEmailValid(CustomEditText customEditText) {
        return customEditText!=null ? isEmailValid(customEditText.getText().toString()) : false;
    }

    /**
     * Check if an email address is valid.
     *
     * @param otherEmail a string to check
     * @return true if valid, otherwise false.
     */
    public static boolean isEmailValid(String otherEmail) {
        boolean isEmailValid = true;
        if (otherEmail==null || otherEmail.length()<MIN_EMAIL_ADDRESS_LENGTH || !otherEmail.contains("@") || !otherEmail.contains(".")) {
            isEmailValid = false;
        }
        return isEmailValid;
    }

    /**
     * Convenience method.  Checks if TextView has text.
     *
     * @param customEditText
     * @return True if empty; false if not
     */
    public static boolean isNullOrEmpty(CustomEditText customEditText) {
        return customEditText!=null ? isNullOrEmpty(customEditText.getText().toString()) : true;
    }

    /**
     * Convenience method.  Checks if string has text.
     *
     * @param other
     * @return True if empty; false if not
     */
    public static boolean isNullOrEmpty(String other) {
        boolean isNullOrEmpty = other == null || other.length() == 0;
        return isNullOrEmpty;
    }

    /**
     * Set the displayed text for a textview to include a portion that is underlined and red.
     *
     * @param textview to be set up
     * @param fulltext The full text that is to be displayed
     * @param spantext a single word or phrase that will actually contain the underline and red elements of the text.
     * @param context
     */
    public static void setTextWithRedUnderlineSpan(TextView textview, String fulltext, String spantext, Context context) {
        SpannableString span = new SpannableString(fulltext);
        int startindex = fulltext.indexOf(spantext);
        if (startindex < 0) {
            textview.setText(span);
            return;
        }
        int endindex = startindex + spantext.length();
        span.setSpan(new UnderlineSpan(), startindex, endindex, 0);
        span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.jt_maroon)), startindex, endindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textview.setText(span);
    }

    /**
     * Set the displayed text for a textview to include portions that are grey
     *
     * @param textview to be set up
     * @param fulltext The full text that is to be displayed
     * @param dividerText a single word or phrase that appears in the full text.
     * @param context
     */
    public static void setTextWithLightGreyDividers(TextView textview, String fulltext, String dividerText, Context context) {
        SpannableString span = new SpannableString(fulltext);
        int startindex = fulltext.indexOf(dividerText);
        int endindex;
        while(startindex>=0) {
            endindex = startindex + dividerText.length();
            span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.jt_greydivider)), startindex, endindex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts one character past the end of the previous match.
            startindex = fulltext.indexOf(dividerText, endindex + 1);
        }
        textview.setText(span);
    }


    public static String inputStreamToString(InputStream is) {
        if(is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // readLine strips line terminators, so lines come back joined with no separator.
                // Any IOException returns null rather than partial text.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                return null;
            }

            return sb.toString();
        }
        return null;
    }



    public static String makeTwoDigits(int n) {
        // Pads only 0 to 9. For example 7 gives "07" and 12 gives "12".
        return (n < 10 ? "0" : "") + n;
    }

    public static void ellipsizeAndSetText(TextView tv, String text) {
        if (tv == null) {
            return;
        }
        if (isNullOrEmpty(text)) {
            tv.setText(null);
            return;
        }
        // A width of 0 means the view is not measured yet, so the full text is set.
        float tvWidth = tv.getMeasuredWidth();
        float textWidth = tv.getPaint().measureText(text);

        if (textWidth < tvWidth || tvWidth == 0) {
            tv.setText(text);
        } else {
            int numChars = 0;
            float ellipsisWidth = tv.getPaint().measureText("\u2026");
            // The width of "O" is used as the per-character estimate. With width 100, ellipsis 10
            // and "O" 9, there are 90 px left, so 10 characters plus the ellipsis are shown.
            float charWidth = tv.getPaint().measureText("O");
            float availWidth = Math.max(tvWidth - ellipsisWidth, 0);
            numChars = (int) Math.floor(availWidth / charWidth);
            int cutOffPoint = Math.min(numChars, text.length());
            text = text.substring(0, cutOffPoint) + "\u2026";
            tv.setText(text);
        }
    }


    public static String toAlphaNumeric(String input) {
        return toAlphaNumeric(input, false);
    }
    public static String toAlphaNumeric(String input, boolean withBracketsBracesEtc) {
        // removes anything that isn't an upper case letter, lower case letter or digit,
        // also keeping (, ), [ and ] when withBracketsBracesEtc is set
        return withBracketsBracesEtc ? input.replaceAll("[^A-Za-z0-9()\\[\\]]", "") : input.replaceAll("[^A-Za-z0-9]", "");
    }

    /**
     * Items whose toString throws, including null items, are skipped. For example {1, 2} gives
     * "[1, 2]".
     */
    public static String ArrayJoin(Object[] arr)
    {
       String out = "";
       for(Object i: arr)
       {
          try
          {
             String temp = i.toString();
             out += (isNullOrEmpty(out) ? "" : ", ") + temp;
          } catch(Exception e)
          {
             // skip items that can't be converted
          }
       }
       return "[" + out + "]";
    }

    private StringHelper() {
        super();
    }
}
