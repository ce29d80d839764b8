/*
 * Fragment base that can add a banner ad to its layout. onCreate reads the list type, the ad unit
 * string resource and the sale and product ids from the arguments. onCreateView inflates the
 * layout and calls inflateAdBannerIfNeeded, which shows the banner frame, inflates its stub and
 * loads an ad only when the type is enabled and the app allows sales banners. The AdView it
 * creates is kept in a field, so onResume and onPause can resume and pause it. Subclasses that
 * build their own views call the same helper.
 */
package com.oblelio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.oblelio.android.JTApp;
import com.oblelio.android.R;
import com.oblelio.android.utils.AdvertListener;

public class BaseAdViewFragment extends BaseObleLioFragment
{
    public static final String KEY_TYPE         = "type";
    public static final String KEY_AD_UNIT_ID   = "ad_unit_id";
    public static final String KEY_SALE_ID      = "listing_id";
    public static final String KEY_PRODUCT_ID   = "product_id";

    protected AdView           adView;
    protected int              type;
    protected int              adUnitId;
    protected long             saleId;
    protected long             productId;
    
    // Sale list types for which the banner ad may be shown
    private int adEnabledTypes[] = new int[] { 0, 1, 2 };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // This runs after super.onCreate, so it overrides the retained setting made by the base
        // fragment. The fragment is recreated rather than retained across configuration changes.
        setRetainInstance(false);
        Bundle b = getArguments();
        if (b != null)
        {
            type = b.getInt(KEY_TYPE);
            // The argument holds a string resource id. A value of 0 or a missing key falls back to
            // the sales banner id, which getString resolves when the ad view is built.
            adUnitId = b.getInt(KEY_AD_UNIT_ID)>0?b.getInt(KEY_AD_UNIT_ID):R.string.ad_id_sales_banner;
            // Missing ids read as 0, and the ad request later treats 0 as absent.
            saleId = b.getLong(KEY_SALE_ID);
            productId = b.getLong(KEY_PRODUCT_ID);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_adview, container, false);
        inflateAdBannerIfNeeded(view);
        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // adView stays null when no banner was inflated, so the resume and pause calls are skipped
        // in that case.
        if (adView != null)
        {
            adView.resume();
        }
    }


    @Override
    public void onPause()
    {
        // The ad is paused before super.onPause, mirroring onResume, where it resumes after
        // super.onResume.
        if (adView != null)
        {
            adView.pause();
        }
        super.onPause();
    }


    protected void inflateAdBannerIfNeeded(View view)
    {
        boolean canShowContent = false;

        // A linear scan of the enabled types. For example, type 2 matches and breaks out of the
        // loop, while type 5 leaves canShowContent false.
        for (int currentType : adEnabledTypes)
        {
            if (currentType == type)
            {
                canShowContent = true;
                break;
            }
        }

        // Both conditions must hold; otherwise the frame keeps its layout visibility and adView
        // stays null.
        if (canShowContent && JTApp.getInstance().shouldShowSalesBannerAd())
        {
            view.findViewById(R.id.frameBanner).setVisibility(View.VISIBLE);

            ViewStub adViewStub = (ViewStub) view.findViewById(R.id.stubBanner);
            // The inflated stub must contain a RelativeLayout with id adViewContainer for the ad
            // view to be added.
            View header = adViewStub.inflate();

            // The ad view is created in code with the resolved unit id and the standard banner
            // size, then stretched to fill its container.
            adView = new AdView(getActivity());
            adView.setAdUnitId(getString(adUnitId));
            adView.setAdSize(AdSize.BANNER);

            RelativeLayout parentLayout = ((RelativeLayout) header.findViewById(R.id.adViewContainer));
            RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(adLp);

            parentLayout.addView(adView);

            if (adView != null)
            {
                adView.setAdListener(new AdvertListener(AdvertListener.AdId.SALES, adView));

                Bundle extras = new Bundle();
                // Only positive ids are sent as network extras, written as decimal strings. With
                // saleId 42 and productId 0, the extras hold just listing_id = "42".
                if (saleId > 0)
                {
                    extras.putString(KEY_SALE_ID, Long.toString(saleId));
                }
                if (productId > 0)
                {
                    extras.putString(KEY_PRODUCT_ID, Long.toString(productId));
                }

                // The extras travel with the request through AdMobExtras. loadAd starts the fetch,
                // and results go to the listener set above.
                AdRequest adRequest = new AdRequest.Builder().addNetworkExtras(new AdMobExtras(extras)).build();

                adView.loadAd(adRequest);

            }

        }
    }

}
