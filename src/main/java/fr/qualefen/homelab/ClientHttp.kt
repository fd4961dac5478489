/*
 * Holds one shared OkHttp client, built on first access, with 15-second connect and 120-second
 * read and write timeouts, following redirects.
 */
package fr.qualefen.homelab

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object ClientHttp {
    /** Client HTTP partagé, créé au premier accès. */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }
}
