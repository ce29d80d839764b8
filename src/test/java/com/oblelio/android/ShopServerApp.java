/*
 * Application subclass that starts a local shop server and saves its loopback address as the admin
 * API override before JTApp's own start runs.
 */
package com.oblelio.android;

import shopserver.ShopServer;

/**
 * JTApp on a device whose admin server override already points at a stand-in shop server on
 * this machine, so the app's own start reads it as it would on any later launch.
 */
public class ShopServerApp extends JTApp {

    static ShopServer server;

    @Override
    public void onCreate() {
        server = ShopServer.start(0);
        // commit writes synchronously, so the override is stored before super.onCreate reads it.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_ADMIN_API_SERVER_OVERRIDE, "127.0.0.1:" + server.getPort()).commit();
        super.onCreate();
    }
}
