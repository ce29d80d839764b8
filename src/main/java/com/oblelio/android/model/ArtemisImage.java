/*
 * Rewrites an image URL that contains an "image/<digits>" segment into a sized-variant URL on a
 * fixed host. The variant comes from a per-placement size table ordered largest first. Factory
 * holds one placement and ideal size and applies them to each URL it wraps. getUrl reads the id
 * and takes the forced bucket if one is set, or else asks findSizeBucket. It then joins the
 * prefix, placement slug and bucket slug, and a URL it cannot parse comes back unchanged.
 */
package com.oblelio.android.model;

import android.graphics.Point;

import com.oblelio.android.utils.StringHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArtemisImage {
    /**
     * Template filled by getUrl: {id} gets the numeric image id and {slug} gets a string such as
     * "jt-android_sales_grid-medium".
     */
    private static final String ARTEMIS_URL = "http://images.example/v1/image/{id}/size/{slug}";
    private static final String IMAGE_ID_REGEX = "(?<=image/)\\d*";
    private static final String SLUG_PREFIX = "jt-android";
    /**
     * The lookbehind matches the digit run right after "image/" without including "image/" itself;
     * since \d* may match nothing, "image/abc" yields an empty id rather than no match.
     */
    private static final Pattern IMAGE_ID_PATTERN = Pattern.compile("(?<=image/)\\d*");

    private final String originalUrl;
    private final Point idealPixelDimensions;
    private final Placement placement;

    /**
     * When set, getUrl uses this bucket instead of calling findSizeBucket; within this class only
     * Factory.makeImage assigns it.
     */
    private SizeBucket forcedSizeBucket;

    /**
     * Use a Factory to construct instances of ArtemisImage.
     * @param originalUrl image URL containing an "image/{id}" segment
     * @param originalWidth ideal width of this image at the placement destination
     * @param originalHeight ideal height
     * @param placement where the image is shown
     */
    public ArtemisImage(String originalUrl, int originalWidth, int originalHeight, Placement placement) {
        this.originalUrl = originalUrl;
        idealPixelDimensions = new Point(originalWidth, originalHeight);
        this.placement = placement;
    }

    /**
     * Returns originalUrl as is when it is null or empty, has no "image/" segment, or has no
     * digits after it; otherwise fills the template. Example: a URL containing image/123, with
     * ListOfSales and ideal width 500, gives id 123 and slug "jt-android_sales_grid-medium".
     */
    public String getUrl() {
        if (!StringHelper.isNullOrEmpty(originalUrl)) {
            Matcher matcher = IMAGE_ID_PATTERN.matcher(originalUrl);
            if (matcher != null && matcher.find()) {
                String imageId = matcher.group(0);
                SizeBucket sizeBucket = forcedSizeBucket != null ? forcedSizeBucket : findSizeBucket();

                String slug = SLUG_PREFIX + "_" + placement.slug + "-" + sizeBucket.slug;

                // Catches the empty match from "image/" followed by a non-digit.
                if (!StringHelper.isNullOrEmpty(imageId)) {
                    return ARTEMIS_URL
                            .replace("{id}", imageId)
                            .replace("{slug}", slug);
                }
            }
        }

        return originalUrl;
    }

    /**
     * Walks the options from the last (smallest) to the first (largest) and returns the first
     * whose width is at least the ideal width; heights are never compared. Example for
     * ListOfSales: width 500 fails Small (468) and fits Medium (640); width 1200 fits none and
     * falls through to Large; width 0 gets Small. This relies on the descending order the
     * Placement constructor enforces.
     */
    private SizeBucket findSizeBucket() {
        SizeBucket sizeBucket;
        ServerDimensionOption[] weightedDimensionOptions = placement.serverDimensionOptions;
        int idealWidth = idealPixelDimensions.x;

        for (int i = weightedDimensionOptions.length - 1; i >= 0; i--) {
            ServerDimensionOption option = weightedDimensionOptions[i];
            if (idealWidth <= option.pixelDimensions.x) {
                sizeBucket = option.sizeBucket;
                return sizeBucket;
            }
        }
        sizeBucket = weightedDimensionOptions[0].sizeBucket;
        return sizeBucket;
    }

    /**
     * Shares one placement and ideal size across many URLs; makeImage copies sizeBucket into each
     * image's forcedSizeBucket, first replacing a non-null value with the bucket computed for the
     * new image.
     */
    public static class Factory {
        private final Placement placement;
        private final int idealWidth;
        private final int idealHeight;
        private SizeBucket sizeBucket;

        public Factory(Placement placement, int idealWidth, int idealHeight) {
            this.placement = placement;
            this.idealWidth = idealWidth;
            this.idealHeight = idealHeight;
        }

        public ArtemisImage makeImage(String url) {
            ArtemisImage artemisImage = new ArtemisImage(url, idealWidth, idealHeight, placement);
            if (sizeBucket != null) {
                sizeBucket = artemisImage.findSizeBucket();
            }
            artemisImage.forcedSizeBucket = sizeBucket;
            return artemisImage;
        }
    }

    /**
     * Appended to the "jt-android" string in Artemis URLs.
     */
    private enum SizeBucket {
        Small("small"),
        Medium("medium"),
        Large("large");

        private final String slug;

        SizeBucket(String slug) {
            this.slug = slug;
        }
    }

    /**
     * Pairs a size bucket with the pixel size the server delivers for it under one placement.
     */
    private static class ServerDimensionOption {
        private final SizeBucket sizeBucket;
        private final Point pixelDimensions;

        private ServerDimensionOption(SizeBucket sizeBucket, Point pixelDimensions) {
            this.sizeBucket = sizeBucket;
            this.pixelDimensions = pixelDimensions;
        }
    }

    /**
     * Each constant couples the slug placed in the URL with its size table, listed Large, Medium,
     * Small with strictly falling widths.
     */
    public enum Placement {
        ListOfSales("sales_grid", new ServerDimensionOption[]{
                new ServerDimensionOption(SizeBucket.Large, new Point(1056, 744)),
                new ServerDimensionOption(SizeBucket.Medium, new Point(640, 452)),
                new ServerDimensionOption(SizeBucket.Small, new Point(468, 329))
        }),
        ListOfCategories("categories_grid", new ServerDimensionOption[]{
                new ServerDimensionOption(SizeBucket.Large, new Point(522, 366)),
                new ServerDimensionOption(SizeBucket.Medium, new Point(348, 244)),
                new ServerDimensionOption(SizeBucket.Small, new Point(261, 183))
        }),
        ListOfProducts("products_grid", new ServerDimensionOption[]{
                new ServerDimensionOption(SizeBucket.Large, new Point(522, 792)),
                new ServerDimensionOption(SizeBucket.Medium, new Point(348, 528)),
                new ServerDimensionOption(SizeBucket.Small, new Point(261, 396))
        }),
        ProductDetail("product_detail", new ServerDimensionOption[]{
                new ServerDimensionOption(SizeBucket.Large, new Point(623, 946)),
                new ServerDimensionOption(SizeBucket.Medium, new Point(415, 630)),
                new ServerDimensionOption(SizeBucket.Small, new Point(311, 472))
        }),
        ProductImageViewer("product_viewer", new ServerDimensionOption[]{
                new ServerDimensionOption(SizeBucket.Large, new Point(1280, 720)),
                new ServerDimensionOption(SizeBucket.Medium, new Point(960, 520)),
                new ServerDimensionOption(SizeBucket.Small, new Point(800, 480))
        }),
        Cart("product_cart", new ServerDimensionOption[]{
                new ServerDimensionOption(SizeBucket.Large, new Point(336, 509)),
                new ServerDimensionOption(SizeBucket.Medium, new Point(231, 350)),
                new ServerDimensionOption(SizeBucket.Small, new Point(154, 233))
        });

        private final String slug;
        private final ServerDimensionOption[] serverDimensionOptions;

        /**
         * Enum constructors run when the class is initialized, so a bad slug or table fails on
         * first use of Placement rather than at a call site.
         */
        Placement(String slug, ServerDimensionOption[] serverDimensionOptions) {
            if (StringHelper.isNullOrEmpty(slug)) {
                throw new IllegalArgumentException("Programmer error: slug must not be null or empty");
            }

            if (serverDimensionOptions == null || serverDimensionOptions.length == 0) {
                throw new IllegalArgumentException("Programmer error: serverDimensionOptions must contain entries");
            }

            // Ensure that the server dimension options have descending value with each iteration:
            // Otherwise, we can't do a correct weighting of available image dimensions vs. the ideal
            for (int i = 0; i < serverDimensionOptions.length; i++) {
                // Compares each entry with its right neighbor, so the last entry is checked only
                // as a neighbor; equal widths are rejected as well as rising ones.
                if (i < serverDimensionOptions.length - 1) { // check the neighbor
                    if (serverDimensionOptions[i].pixelDimensions.x <= serverDimensionOptions[i+1].pixelDimensions.x) {
                        throw new IllegalArgumentException("Programmer error: serverDimensionOptions must be declared in descending order by size");
                    }
                }
            }

            this.slug = slug;
            this.serverDimensionOptions = serverDimensionOptions;
        }
    }
}
