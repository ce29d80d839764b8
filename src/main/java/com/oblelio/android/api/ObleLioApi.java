package com.oblelio.android.api;

import com.oblelio.android.api.params.ContactParams;
import com.oblelio.android.api.params.SearchAutocompleteParams;
import com.oblelio.android.api.params.SearchProductsParams;
import com.oblelio.android.api.responses.BaseResponse;
import com.oblelio.android.api.responses.CategoriesResponse;
import com.oblelio.android.api.responses.CategoryResponse;
import com.oblelio.android.api.responses.CountriesResponse;
import com.oblelio.android.api.responses.Credit;
import com.oblelio.android.api.responses.FAQsResponse;
import com.oblelio.android.api.responses.HealthResponse;
import com.oblelio.android.api.responses.ProductDetailsResponse;
import com.oblelio.android.api.responses.ProductsResponse;
import com.oblelio.android.api.responses.QuestionsResponse;
import com.oblelio.android.api.responses.SalesResponse;
import com.oblelio.android.api.responses.SearchAutocompleteResponse;
import com.oblelio.android.api.responses.SearchProductsResponse;
import com.oblelio.android.api.responses.ShareLink;
import com.oblelio.android.api.responses.ThrillistEditionsResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ObleLioApi {
    // format dates coming from server
    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    // format dates coming from server
    String DATE_FORMAT_SERVER = "yyyy-MM-dd";
    // display format for estimated delivery dates
    String EST_DELIVERY_DISPLAY_FORMAT = "EEE M/d/yy";
    /**
     * Same pattern as EST_DELIVERY_DISPLAY_FORMAT: short weekday, month and day without zero
     * padding, and a two-digit year. Weekday names come from the formatter's locale.
     */
    String PRODUCT_EST_DELIVERY_FORMAT = "EEE M/d/yy";
    /**
     * Day comes before month here, both zero-padded, with a four-digit year. Sale and product
     * dates therefore read differently, so keep the two constants separate.
     */
    String SALE_EST_DELIVERY_FORMAT = "EEE dd-MM-yyyy";
    // source identifier
    String SOURCE = "android";

    /**
     * Health status of API server
     * @param callback
     */
    @GET("/health.php")
    void getHealthStatus(ApiCallback<HealthResponse> callback);

    /**
     * Retrieve the list of countries
     * @return CountriesResponse
     */
    @GET("/services/v1/countries?group=20130910")
    CountriesResponse countries();

    /**
     * Get a list of the currently-active sales
     * @param b  value of the "hr" query parameter
     * @param callback callback
     */
    @GET("/services/v1/sales?codes[0]=sale&codes[1]=seasonal&codes[2]=mobile&codes[3]=android")
    void listSales(@Query("hr") String b, ApiCallback<SalesResponse> callback);

    /**
     * Get a category by id including its associated products.
     * @param id         the id of the category
     * @param offset     the product record to start at
     * @param limit      the number of products to return
     * @param callback   callback
     */
    @GET("/services/v1/categories/{id}?with_products=1")
    void listProductsInCategory(@Path("id") long id, @Query("offset") int offset, @Query("limit") int limit,
            ApiCallback<CategoryResponse> callback);

    /**
     * Get a sale by id including its associated products.
     * @param id         the id of the sale
     * @param offset     the product record to start at
     * @param limit      the number of products to return
     * @param callback   callback
     */
    @GET("/services/v1/sales/{id}")
    void listProductsInSale(@Path("id") long id, @Query("offset") int offset, @Query("limit") int limit,
            ApiCallback<ProductsResponse> callback);

    /**
     * List all the categories.
     * @param callback
     */
    @GET("/services/v1/categories?with_products=1")
    void listCategories(Callback<CategoriesResponse> callback);

    /**
     * List all the FAQs.
     * @param callback
     */
    @GET("/services/v1/faq/?shop_id=1")
    void listFAQs(Callback<FAQsResponse> callback);

    /**
     * List all the questions a customer can ask.
     * @param callback
     */
    @GET("/services/v1/contact/questions")
    void listQuestions(ApiCallback<QuestionsResponse> callback);

    /**
     * No javadoc elsewhere covers this call. The reply is read only as BaseResponse, so callers
     * get no data beyond the base response fields.
     */
    @POST("/services/v1/contact")
    void contact(@Body ContactParams params, ApiCallback<BaseResponse> callback);

    /**
     * Get details about the specified product in the specified sale.
     * @param saleId     the ID of the sale
     * @param productId  the ID of the product
     * @param callback   callback
     */
    @GET("/services/v1/sales/{sale_id}/products/{product_id}")
    void fetchProductDetails(@Path("sale_id") long saleId, @Path("product_id") long productId,
            ApiCallback<ProductDetailsResponse> callback);

    /**
     * Get details about the specified product.
     * @param id     the ID of the product
     * @param callback   callback
     */
    @GET("/services/v1/products/{id}")
    void getProduct(@Path("id") long id, ApiCallback<ProductDetailsResponse> callback);

    /**
     * Get a short sharing link to a product.
     * @param saleId the product sale ID
     * @param productId the product ID
     * @param callback callback
     */
    @GET("/services/v1/sales/{sale_id}/products/{product_id}/share")
    void getProductLink(@Path("sale_id") long saleId, @Path("product_id") long productId,
            ApiCallback<ShareLink> callback);

    // Search
    @POST("/services/v1/search/autocomplete")
    SearchAutocompleteResponse searchAutocomplete(@Body SearchAutocompleteParams params);

    /**
     * searchAutocomplete just above returns its response directly and blocks the caller. This call
     * returns at once and delivers results through the callback.
     */
    @POST("/services/v1/search/products")
    void searchProducts(@Body SearchProductsParams params, ApiCallback<SearchProductsResponse> callback);

    /**
     * Get the Thrillist editions.
     * @param callback callback
     */
    @GET("/services/v1/thrillist/editions")
    void fetchThrillistEditions(ApiCallback<ThrillistEditionsResponse> callback);

    /**
     * Get a short sharing link to a sale.
     * @param saleId sale ID
     * @param callback callback
     */
    @GET("/services/v1/sales/{sale_id}/share")
    void getSaleLink(@Path("sale_id") long saleId,
            ApiCallback<ShareLink> callback);

    /**
     * Get the friend credit amount.
     * @param callback callback
     */
    @GET("/services/v1/invites/credit")
    void inviteCredit(ApiCallback<Credit> callback);
}
