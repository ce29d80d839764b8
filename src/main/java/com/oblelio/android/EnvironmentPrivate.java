package com.oblelio.android;

/**
 * This class stores the environment specific values.
 */
public final class EnvironmentPrivate
{
    /**
     * Every value here is a compile-time constant, so classes that read it get the literal copied
     * in at build time. After changing one, rebuild those classes too, not only this file.
     */
    public final static class ObleLioApi
    {
        /**
         * The client id used by the Android app.
         */
        public static final String CLIENT_ID = "android";

        /**
         * The secret for the client used by the Android app.
         */
        public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    }

    public final static class Crittercism
    {
        /**
         * The application ID provided by Crittercism.
         */
        public static final String APP_ID = "000000000000000000000000";
    }

    /**
     * Callers reach these values through the nested class name, as
     * EnvironmentPrivate.Xtify.API_KEY; no instance is ever needed.
     */
    public final static class Xtify
    {
        /**
         * The Xtify api key.
         */
        public static final String API_KEY = "YOUR_XTIFY_API_KEY";

        /**
         * The Xtify project number used by the ObleLio app
         */
        public static final String PROJECT_NUM = "YOUR_XTIFY_PROJECT_NUM";

        /**
         * The Xtify app key used by the ObleLio app
         */
        public static final String APP_KEY = "YOUR_XTIFY_APP_KEY";

        /**
         * The Xtify secret key used by the ObleLio app
         */
        public static final String SECRET = "YOUR_XTIFY_SECRET";
    }

    public final static class HockeyApp
    {
        /**
         * The HockeyApp Id.
         */
        public static final String ID = "YOUR_HOCKEYAPP_ID";
    }
}
