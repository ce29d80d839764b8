/*
 * Displays a product's images full screen in a swipeable pager with a page indicator. onCreate
 * reads the image URLs for the product id from the content provider in sort_order and passes them
 * to PhotoPagerAdapter. On devices with a small heap, the adapter builds plain ImageViews and each
 * URL asks for a screen-sized image. On other devices it builds zoomable TouchImageViews filled
 * with tiled drawables. Each page loads its bitmap through Picasso into a Target that the adapter
 * holds until the load ends.
 */
package com.oblelio.android.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.oblelio.android.R;
import com.oblelio.android.db.ProductsProvider;
import com.oblelio.android.utils.ImageHelper;
import com.oblelio.android.utils.PicassoHelper;
import com.oblelio.android.views.HackyViewPager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.PageIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductImageViewerActivity extends BaseObleLioActivity {
  /**
   * Compared with ActivityManager.getMemoryClass(), which is in megabytes: a 64 MB heap counts as
   * low-memory, 128 MB does not.
   */
  private static final int LOW_MEMORY_DEVICE_CUTOFF = 70;
  private ViewPager mViewPager;
  private PageIndicator mIndicator;
  private boolean isLowMemDevice;
  private String productName;

  @Override
  public String getScreenName() {
    // Returns null when no product name came with the intent.
    return productName != null ? getString(R.string.screen_name_product_details_full, productName) : null;
  }

  @Override
  public String getScreenType() {
    return getString(R.string.custom_dimen_type_product);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_product_image_viewer);
    mViewPager = (HackyViewPager) findViewById(R.id.pager);
    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    isLowMemDevice = am.getMemoryClass() < LOW_MEMORY_DEVICE_CUTOFF;
    // When the extra is missing, -1 is kept and the query becomes "product_id = -1".
    long productID = -1;
    Intent bgIntent = getIntent();
    if (bgIntent != null) {
      productID = bgIntent.getLongExtra("product_id", -1);
      productName = bgIntent.getStringExtra("product_name");
    }
    ImageHelper.getScreenDimensions(this);
    String imageurl;
    ArrayList<String> imageURLs = new ArrayList<String>();
    Cursor ensureExistence = getContentResolver()
        .query(ProductsProvider.ProductImages.CONTENT_URI, ProductsProvider.ProductImages.PROJECTION_PRODUCT_IMAGES,
            "product_id = " + productID, null, "sort_order ASC");
    // A null or empty cursor leaves the list empty, so the pager has zero pages.
    if (ensureExistence != null && !(ensureExistence.getCount() == 0)) {
      int imageCol = ensureExistence.getColumnIndex("image");
      // Moving to -1 makes the first moveToNext land on row 0.
      ensureExistence.moveToPosition(-1);
      while (ensureExistence.moveToNext()) {
        imageurl = ensureExistence.getString(imageCol);
        // Low-memory devices request an image sized to the screen
        if (isLowMemDevice) {
          // On a 720x1280 display, "img" becomes "img/720x1280".
          imageurl = imageurl + "/" + getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels;
        }
        imageURLs.add(imageurl);
      }
    }
    // The cursor is closed whether or not it had rows.
    if (ensureExistence != null) {
      ensureExistence.close();
    }
    mViewPager.setAdapter(new PhotoPagerAdapter(imageURLs, isLowMemDevice));
    mIndicator = (PageIndicator) findViewById(R.id.indicator);
    mIndicator.setViewPager(mViewPager);
  }

  static class PhotoPagerAdapter extends PagerAdapter {
    private ArrayList<String> imageURLs = new ArrayList<String>();
    /**
     * Picasso holds a Target only weakly, so this list keeps each one reachable until its load
     * completes or fails.
     */
    private List<Target> imageTargets = new ArrayList<Target>();
    boolean isLowMemDevice;

    PhotoPagerAdapter(ArrayList<String> imageURLs, boolean isLowMemDevice) {
      this.imageURLs = imageURLs;
      this.isLowMemDevice = isLowMemDevice;
    }

    @Override
    public int getCount() {
      return this.imageURLs.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
      final ImageView photoView;
      // Low-memory pages stretch the image with FIT_XY; other pages get a TouchImageView that
      // zooms up to 10x.
      if (isLowMemDevice) {
        photoView = new ImageView(container.getContext());
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
      } else {
        photoView = new TouchImageView(container.getContext());
        photoView.setScaleType(ImageView.ScaleType.MATRIX);
        ((TouchImageView) photoView).setMaxScale(10.0f);
      }
      final ImageView view = photoView;
      imageTargets.add(new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
          // Dropping the reference once the load ends lets the Target be collected.
          imageTargets.remove(this);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
          imageTargets.remove(this);
          if (bitmap != null) {
            loadBitmapIntoView(bitmap, view);
          }
        }
      });
      // The Target to use is the last one in the list, which is the one just added above.
      PicassoHelper.with(container.getContext()).load(imageURLs.get(position)).noFade().into(imageTargets.get(imageTargets.size() - 1));

      container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      return photoView;
    }

    /**
     * Re-encodes the bitmap as a quality-100 JPEG in memory and gives that stream to
     * TileBitmapDrawable, which builds the tiled drawable on the view.
     */
    private void loadBitmapIntoView(Bitmap bitmap, ImageView imageView) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
      byte[] imageInByte = baos.toByteArray();
      ByteArrayInputStream bis = new ByteArrayInputStream(imageInByte);
      TileBitmapDrawable.attachTileBitmapDrawable(imageView, bis, null, null);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes only the view; a Target still loading stays in imageTargets until its callback
      // fires.
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself as its key, so identity is enough to match
      // them.
      return view == object;
    }

  }
}
