package com.zaltano.hellosmart.data.remote

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {

    /**
     * Built once, on first access to ApiClient, so every service made from it shares this OkHttp
     * client and its logging.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        // The system property "hellosmart.api.url" points the app at another backend, such as
        // one on this machine.
        .baseUrl(System.getProperty("hellosmart.api.url", "https://backend.example/api/"))
        .client(getLoggingInterceptor())
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    /**
     * Returns the whole configured client, not just the interceptor.
     */
    private fun getLoggingInterceptor(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        // Request bodies carry passwords and access tokens, so only request lines are logged
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()
        return client
    }
}
