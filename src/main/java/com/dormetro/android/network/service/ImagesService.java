/*
 * Declares the Retrofit calls for uploading a profile photo and for listing, uploading and
 * deleting a user's cover images. Each cover call answers with a CoverImageResponse.
 */
package com.dormetro.android.network.service;

import com.dormetro.android.network.data.response.BaseResponse;
import com.dormetro.android.network.data.response.CoverImageResponse;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/** Profile photo upload and a user's cover images. */
public interface ImagesService {
    @Multipart
    @POST("v1/images/profile")
    Observable<BaseResponse> uploadProfile(@Part MultipartBody.Part file);

    @GET("v1/images/cover/{uid}")
    Observable<CoverImageResponse> getCoverImages(@Path("uid") String uid);

    @Multipart
    @POST("v1/images/cover")
    Observable<CoverImageResponse> uploadCover(@Part MultipartBody.Part file);

    /**
     * The cover to delete is named by its file name, placed in the path.
     */
    @DELETE("v1/images/cover/{name}")
    Observable<CoverImageResponse> deleteCover(@Path("name") String name);
}
