/*
 * Stand-in for Google Play services Wallet (play-services-wallet, not served). No wallet service
 * runs here: each call answers the calling activity's onActivityResult with the request code it
 * was given, as "cancelled" (no wallet) unless a test has set a wallet with setTestWallet.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Set;

public final class Wallet {

    private static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";
    private static final String EXTRA_IS_USER_PREAUTHORIZED = "com.google.android.gms.wallet.EXTRA_IS_USER_PREAUTHORIZED";

    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API",
            new Api.zza<WalletClient, WalletOptions>() {
                @Override
                public WalletClient zza(Context context, Looper looper, zzf settings, WalletOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new WalletClient();
                }
            }, new Api.zzc<WalletClient>());

    private static MaskedWallet sMaskedWallet;
    private static FullWallet sFullWallet;

    private Wallet() { }

    /** For tests only: the wallet the following calls answer with (null for none). */
    public static void setTestWallet(MaskedWallet maskedWallet, FullWallet fullWallet) {
        sMaskedWallet = maskedWallet;
        sFullWallet = fullWallet;
    }

    /**
     * The request is ignored here, unlike Google Play services, which passes it to the wallet
     * service; the answer depends only on the masked wallet a test has set.
     */
    public static void loadMaskedWallet(GoogleApiClient client, MaskedWalletRequest request, int requestCode) {
        deliverMaskedWallet(client, requestCode);
    }

    /**
     * Both transaction ids are ignored here, so the answer is the same test masked wallet that
     * loadMaskedWallet gives.
     */
    public static void changeMaskedWallet(GoogleApiClient client, String googleTransactionId,
            String merchantTransactionId, int requestCode) {
        deliverMaskedWallet(client, requestCode);
    }

    /**
     * The request is ignored here, unlike Google Play services; whether a test full wallet is set
     * alone decides between RESULT_OK and cancelled.
     */
    public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        if (sFullWallet == null) {
            deliver(client, requestCode, Activity.RESULT_CANCELED, null);
        } else {
            deliver(client, requestCode, Activity.RESULT_OK, new Intent().putExtra(EXTRA_FULL_WALLET, sFullWallet));
        }
    }

    /**
     * Always RESULT_OK here, with the preauthorized flag true just when a test masked wallet is
     * set, where Google Play services asks the wallet service.
     */
    public static void checkForPreAuthorization(GoogleApiClient client, int requestCode) {
        deliver(client, requestCode, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_IS_USER_PREAUTHORIZED, sMaskedWallet != null));
    }

    private static void deliverMaskedWallet(GoogleApiClient client, int requestCode) {
        if (sMaskedWallet == null) {
            deliver(client, requestCode, Activity.RESULT_CANCELED, null);
        } else {
            deliver(client, requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(WalletConstants.EXTRA_MASKED_WALLET, sMaskedWallet));
        }
    }

    /** Answers on the main thread, as the wallet screen's result would come back. */
    private static void deliver(GoogleApiClient client, final int requestCode, final int resultCode, final Intent data) {
        final Activity activity = (Activity) client.getContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                            int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        final int environment;
        final int theme;

        private WalletOptions(Builder builder) {
            environment = builder.environment;
            theme = builder.theme;
        }

        public static final class Builder {
            private int environment;
            private int theme;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }

    /** The client GoogleApiClient connects: it connects at once, as there is no service to bind. */
    private static final class WalletClient implements Api.zzb {
        private boolean mConnected;

        @Override
        public void zza(GoogleApiClient.zza callbacks) {
            mConnected = true;
            callbacks.zza(new ConnectionResult(ConnectionResult.SUCCESS));
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) { }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
