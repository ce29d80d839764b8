/*
 * Holds the data for one push message sent to a list of recipient ids: subject, message text and
 * an action that opens a link when one is given. The four-argument constructor fills the nested
 * Content and Action objects directly, and the three-argument one delegates to it with no link.
 * Both constructors set sendAll to false.
 */
package com.oblelio.android.payload;

import com.oblelio.android.utils.StringHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XtifyPushMessage implements Serializable {

    private static final long serialVersionUID = 395720116160776697L;
    private String apiKey = "YOUR_XTIFY_API_KEY";
    private String appKey = "YOUR_XTIFY_APP_KEY";
    private List<String> xids = new ArrayList<String>();
    private Content content;
    private Boolean sendAll;

    public XtifyPushMessage(List<String> xids, String subject, String message, String link) {
        this.xids = xids;
        content = new Content();
        content.subject = subject;
        content.message = message;
        // A null or empty link gives a DEFAULT action with empty data; any other link gives a URL
        // action that carries it. The three-argument constructor passes null, so it always takes
        // the first branch.
        if (StringHelper.isNullOrEmpty(link)) {
            content.action.type = Content.Action.TYPE_DEFAULT;
            content.action.data = "";
        } else {
            content.action.type = Content.Action.TYPE_URL;
            content.action.data = link;
        }
        sendAll = false;
    }

    public XtifyPushMessage(List<String> xids, String subject, String message) {
        this(xids, subject, message, null);
    }

    private class Content {

        private Action action;
        private String name;
        private String subject;
        private String message;
        private String payload;

        public Content() {
            super();
            // Created here so the outer constructor can set action.type and action.data right away
            // without a null check.
            action = new Action();
        }

        private class Action {
            public final static String TYPE_NONE = "NONE";
            public final static String TYPE_DEFAULT = "DEFAULT";
            public final static String TYPE_URL = "URL";
            public final static String TYPE_RICH = "RICH";
            public final static String TYPE_PHONE = "PHONE";
            public final static String TYPE_CUSTOM = "CUSTOM";

            private String type;
            private String label;
            private String data;
        }
    }
}
