/*
 * Declares the store's HTTP endpoints for Retrofit, which builds the implementation and turns each
 * method into a request. The annotation gives the verb and path, @Query values are URL-encoded
 * onto the query string and @Header values become request headers. A @Body RequestBody is sent
 * unchanged with its own content type. Every method returns an unexecuted Call; the caller runs it
 * with execute or enqueue and gets the response parsed into the named model type. The sign-up and
 * validation calls, the slider, error reports and the place lists take no Authorization parameter.
 */
package com.torremex.www.kasih.api;

import com.torremex.www.kasih.branches.BranchModel;
import com.torremex.www.kasih.branches.BranchesResponse;
import com.torremex.www.kasih.items.AddOrderPayfortModel;
import com.torremex.www.kasih.items.AddToBasketNetworkItems;
import com.torremex.www.kasih.items.AddressItems;
import com.torremex.www.kasih.items.ApplicationVersion;
import com.torremex.www.kasih.items.AreaItems;
import com.torremex.www.kasih.items.BranchesLocation;
import com.torremex.www.kasih.items.BrandDetails;
import com.torremex.www.kasih.items.CategoriesItems;
import com.torremex.www.kasih.items.CheckValidationCode;
import com.torremex.www.kasih.items.CityItems;
import com.torremex.www.kasih.items.ContactUsItems;
import com.torremex.www.kasih.items.CountriesItems;
import com.torremex.www.kasih.items.DataResponse;
import com.torremex.www.kasih.items.DefaultResponse;
import com.torremex.www.kasih.items.MyPointsItems;
import com.torremex.www.kasih.items.NotificationItems;
import com.torremex.www.kasih.items.OrderDetailItems;
import com.torremex.www.kasih.items.OrderHistoryItems;
import com.torremex.www.kasih.items.PointSchemaItems;
import com.torremex.www.kasih.items.ProductsItems;
import com.torremex.www.kasih.items.ProfileItems;
import com.torremex.www.kasih.items.PromoCodeModel;
import com.torremex.www.kasih.items.RedemptionRewardsModel;
import com.torremex.www.kasih.items.ReorderModel;
import com.torremex.www.kasih.items.RewardItems;
import com.torremex.www.kasih.items.SliderItems;
import com.torremex.www.kasih.items.UnreadNotificationModel;
import com.torremex.www.kasih.items.UserLoyaltyItems;
import com.torremex.www.kasih.ordering.OrderSetupItems;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The store's web API, relative to ApiClient.baseUrl. auth is the "bearer ..." access token, lang
 * the language id ("1" Arabic, "2" English); a null header is not sent.
 */
public interface ApiService {

    // Application

    @GET("Setting/GetAppVersion")
    Call<ApplicationVersion> getAppVersion(@Query("appId") String appId, @Query("versionCode") String versionCode,
                                           @Header("Lang") String lang);

    /**
     * The caller builds the report body, and with no Authorization parameter the call can be made
     * before sign-in.
     */
    @POST("Setting/AddErrorReport")
    Call<DefaultResponse> sendErrorReport(@Body RequestBody body, @Header("Lang") String lang);

    /**
     * Takes only the language, so the slider can load for a signed-out user.
     */
    @GET("Setting/GetSlider")
    Call<SliderItems> getSlider(@Header("Lang") String lang);

    /**
     * type selects which text comes back, and its values are set by the callers.
     */
    @GET("Setting/GetAppText")
    Call<DataResponse> getAppText(@Query("type") String type, @Header("Authorization") String auth,
                                  @Header("Lang") String lang);

    @GET("Setting/GetContactUs")
    Call<ContactUsItems> getContactUs(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * The message fields travel in the RequestBody that the caller builds.
     */
    @POST("Setting/SendContactMessage")
    Call<DataResponse> sendContactMessage(@Body RequestBody body, @Header("Authorization") String auth,
                                          @Header("Lang") String lang);

    // Account

    @POST("Account/SignUp")
    Call<DataResponse> signUp(@Body RequestBody body, @Header("Lang") String lang);

    /**
     * The code and tempToken go as query parameters rather than a body, so both appear in the
     * request URL.
     */
    @POST("Account/CheckValidationCode")
    Call<CheckValidationCode> checkValidationCode(@Query("code") String code, @Query("tempToken") String tempToken,
                                                  @Header("Lang") String lang);

    /**
     * Takes the same tempToken as checkValidationCode, with no Authorization header.
     */
    @POST("Account/ResendValidationCode")
    Call<DefaultResponse> resendValidationCode(@Query("tempToken") String tempToken, @Header("Lang") String lang);

    /**
     * The only call without Lang: the session token goes in the query string, and the reply is
     * read as a DataResponse.
     */
    @POST("Account/RefreshToken")
    Call<DataResponse> refreshAccessToken(@Query("sessionToken") String sessionToken);

    /**
     * CompleteProfile and UpdateProfile have the same call shape but hit different paths, and both
     * send the access token.
     */
    @POST("Account/CompleteProfile")
    Call<DefaultResponse> completeProfile(@Body RequestBody body, @Header("Authorization") String auth,
                                          @Header("Lang") String lang);

    @POST("Account/UpdateProfile")
    Call<DefaultResponse> updateProfile(@Body RequestBody body, @Header("Authorization") String auth,
                                        @Header("Lang") String lang);

    @GET("Account/GetProfile")
    Call<ProfileItems> getProfile(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * playerId is passed as given; Retrofit drops a null query value from the URL.
     */
    @POST("Account/UpdatePlayerId")
    Call<DataResponse> updatePlayerId(@Query("playerId") String playerId, @Header("Authorization") String auth,
                                      @Header("Lang") String lang);

    /**
     * languageId goes in the query while Lang still carries the current language, so the two can
     * differ within one request.
     */
    @POST("Account/ChangeLanguage")
    Call<DefaultResponse> changeLanguage(@Query("languageId") String languageId, @Header("Authorization") String auth,
                                         @Header("Lang") String lang);

    @GET("Account/GetUserCode")
    Call<DataResponse> getUserCode(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * Sends the code in the query string under the user's token.
     */
    @POST("Account/AddReferralCode")
    Call<DataResponse> addReferralCode(@Query("code") String code, @Header("Authorization") String auth,
                                       @Header("Lang") String lang);

    /**
     * Returns only a count; getNotifications fetches the list itself.
     */
    @GET("Notification/GetUnreadNotificationsCount")
    Call<UnreadNotificationModel> getUnreadNotificationsCount(@Header("Authorization") String auth,
                                                              @Header("Lang") String lang);

    @GET("Notification/GetNotifications")
    Call<NotificationItems> getNotifications(@Header("Authorization") String auth, @Header("Lang") String lang);

    // Places

    @GET("Country/GetCountries")
    Call<CountriesItems> getCountries(@Header("Lang") String lang);

    /**
     * Each level takes the id of the level above: countries, then cities by countryId, then areas
     * by cityId.
     */
    @GET("Country/GetCities")
    Call<CityItems> getCities(@Query("countryId") String countryId, @Header("Lang") String lang);

    @GET("Country/GetAreas")
    Call<AreaItems> getAreas(@Query("cityId") String cityId, @Header("Lang") String lang);

    // Brand and branches

    @GET("Brand/GetBrandDetails")
    Call<BrandDetails> getBrandDetails(@Query("brandId") String brandId, @Header("Authorization") String auth,
                                       @Header("Lang") String lang);

    /**
     * pageNumber is a String, as in the other paged calls, so callers format the number
     * themselves.
     */
    @GET("Branch/GetBranchesByBrandId")
    Call<BranchesResponse> getBranchesByBrandId(@Query("brandId") String brandId, @Query("pageNumber") String pageNumber,
                                                @Header("Authorization") String auth, @Header("Lang") String lang);

    @GET("Branch/GetBranchDetails")
    Call<BranchModel> getBranchDetails(@Query("branchId") String branchId, @Header("Authorization") String auth,
                                       @Header("Lang") String lang);

    /**
     * Latitude and longitude go as strings, so their precision is whatever the caller's formatting
     * keeps.
     */
    @GET("Branch/GetBranchesByLocation")
    Call<BranchesLocation> getBranchesByLocation(@Query("latitude") String latitude, @Query("longitude") String longitude,
                                                 @Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * A POST that carries only a query parameter and no body.
     */
    @POST("Branch/CheckIn")
    Call<DefaultResponse> checkInBranch(@Query("branchId") String branchId, @Header("Authorization") String auth,
                                        @Header("Lang") String lang);

    /**
     * The rating travels in the body, unlike checkInBranch's query parameter.
     */
    @POST("Branch/RateBranch")
    Call<DataResponse> rateBranch(@Body RequestBody body, @Header("Authorization") String auth,
                                  @Header("Lang") String lang);

    // Catalogue

    @GET("Category/GetCategories")
    Call<CategoriesItems> getCategories(@Query("parentCategoryId") String parentCategoryId,
                                        @Query("pageNumber") String pageNumber,
                                        @Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * Shares the Java name getCategories with the method above but takes brandId and an int
     * customerType. Java picks the overload at compile time from the parameter list, and each
     * overload reaches its own path.
     */
    @GET("Category/GetBrandCategories")
    Call<CategoriesItems> getCategories(@Query("brandId") String brandId, @Query("customerType") int customerType,
                                        @Query("pageNumber") String pageNumber,
                                        @Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * Paged by category; categoryId and pageNumber are both strings.
     */
    @GET("Product/GetProductsByCategory")
    Call<ProductsItems> getProductsByCategory(@Query("categoryId") String categoryId, @Query("pageNumber") String pageNumber,
                                              @Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * Returns the same ProductsItems type as getProductsByCategory, selected by brandId instead of
     * a category.
     */
    @GET("Product/GetMostPopularProducts")
    Call<ProductsItems> getPopularProducts(@Query("brandId") String brandId, @Query("pageNumber") String pageNumber,
                                           @Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * The method name and path differ: getItemDetails calls Product/GetProductDetails and parses
     * the reply into AddToBasketNetworkItems.
     */
    @GET("Product/GetProductDetails")
    Call<AddToBasketNetworkItems> getItemDetails(@Query("productId") String productId,
                                                 @Header("Authorization") String auth, @Header("Lang") String lang);

    // Loyalty

    @GET("Loyalty/GetUserLoyalty")
    Call<UserLoyaltyItems> getUserLoyalty(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * Paged; the user is identified by the token, not by a parameter.
     */
    @GET("Loyalty/GetPointsHistory")
    Call<MyPointsItems> getPointsHistory(@Query("pageNumber") String pageNumber, @Header("Authorization") String auth,
                                         @Header("Lang") String lang);

    @GET("Loyalty/GetPointSchema")
    Call<PointSchemaItems> getPointSchema(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * Unpaged, so all redemption rewards come back in one response.
     */
    @GET("Reward/GetRedemptionRewards")
    Call<RedemptionRewardsModel> getRedemptionRewards(@Header("Authorization") String auth,
                                                      @Header("Lang") String lang);

    /**
     * rewardId goes in the query string, and the reply is a plain DefaultResponse.
     */
    @POST("Reward/Redeem")
    Call<DefaultResponse> redeem(@Query("rewardId") String rewardId, @Header("Authorization") String auth,
                                 @Header("Lang") String lang);

    /**
     * Paged user rewards, the same RewardItems type that RewardsAdapter pages through.
     */
    @GET("Reward/GetUserRewards")
    Call<RewardItems> getRewards(@Query("pageNumber") String pageNumber, @Header("Authorization") String auth,
                                 @Header("Lang") String lang);

    // Ordering

    @GET("Address/GetUserAddresses")
    Call<AddressItems> getAddressList(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * The address fields travel in the body, and the reply is a DataResponse.
     */
    @POST("Address/AddAddress")
    Call<DataResponse> addAddress(@Body RequestBody body, @Header("Authorization") String auth,
                                  @Header("Lang") String lang);

    /**
     * Takes no parameters beyond the two headers.
     */
    @GET("Order/GetOrderSetup")
    Call<OrderSetupItems> getOrderSetup(@Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * orderAmount is a string, so the caller decides its format and number of decimal places.
     */
    @GET("Order/ValidatePromoCode")
    Call<PromoCodeModel> validatePromoCode(@Query("code") String code, @Query("orderAmount") String orderAmount,
                                           @Header("Authorization") String auth, @Header("Lang") String lang);

    /**
     * The caller builds the order body, and the reply is parsed as AddOrderPayfortModel.
     */
    @POST("Order/AddOrder")
    Call<AddOrderPayfortModel> addOrder(@Body RequestBody body, @Header("Authorization") String auth,
                                        @Header("Lang") String lang);

    /**
     * Paged like the other history lists, with the user taken from the token.
     */
    @GET("Order/GetUserOrders")
    Call<OrderHistoryItems> getUserOrders(@Query("pageNumber") String pageNumber, @Header("Authorization") String auth,
                                          @Header("Lang") String lang);

    /**
     * Takes the order id as a query string and returns OrderDetailItems.
     */
    @GET("Order/GetOrderDetails")
    Call<OrderDetailItems> getOrderDetails(@Query("orderId") String orderId, @Header("Authorization") String auth,
                                           @Header("Lang") String lang);

    /**
     * Takes the same order id query as getOrderDetails but returns a ReorderModel.
     */
    @GET("Order/Reorder")
    Call<ReorderModel> reorder(@Query("orderId") String orderId, @Header("Authorization") String auth,
                               @Header("Lang") String lang);

    /**
     * The rating goes in the body, as it does in rateBranch.
     */
    @POST("Order/RateOrder")
    Call<DataResponse> rateOrder(@Body RequestBody body, @Header("Authorization") String auth,
                                 @Header("Lang") String lang);
}
