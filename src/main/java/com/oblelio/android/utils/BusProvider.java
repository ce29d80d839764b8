/*
 * Keeps one process-wide Otto bus whose posts are always delivered on the main thread. Posts made
 * on the main thread go straight to Otto. Posts from any other thread are queued to the main
 * looper and arrive after the caller has returned.
 */
package com.oblelio.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {

    private static final MainPostingBus BUS = new MainPostingBus();

    private BusProvider() {
    }

    public static MainPostingBus getInstance() {
        return BUS;
    }

    public static class MainPostingBus extends Bus {

        private final Handler handler = new Handler(Looper.getMainLooper());

        public MainPostingBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls Bus.post, not this override, so the queued event isn't queued
                        // again.
                        MainPostingBus.super.post(event);
                    }
                });
            }
        }
    }
}
