/*
 * Describes a crouton message to show: its text, its style and a request code.
 */
package com.oblelio.android.events;

import com.oblelio.android.JTApp;

import de.keyboardsurfer.android.widget.crouton.Style;

public class ShowCroutonEvent
{

    String message;

    Style  style;

    int    requestCode;


    public ShowCroutonEvent(int messageRes, Style style)
    {
        // The resource-id constructors resolve the text through the application singleton at
        // construction time, so the event always carries a plain string.
        this(JTApp.getInstance().getString(messageRes), style, -1);
    }


    public ShowCroutonEvent(String message, Style style)
    {
        // -1 is the default request code when the caller gives none.
        this(message, style, -1);

    }


    public ShowCroutonEvent(int messageRes, Style style, Integer requestCode)
    {
        this(JTApp.getInstance().getString(messageRes), style, requestCode);
    }


    /**
     * All other constructors end here; the Integer request code is unboxed into the int field.
     */
    public ShowCroutonEvent(String message, Style style, Integer requestCode)
    {
        this.message = message;
        this.style = style;
        this.requestCode = requestCode;
    }


    public String getMessage()
    {
        return message;
    }


    public Style getStyle()
    {
        return style;
    }


    public int getRequestCode()
    {
        return requestCode;
    }
}
