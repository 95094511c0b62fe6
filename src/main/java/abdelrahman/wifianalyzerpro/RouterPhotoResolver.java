/*
 * Finds a router photo URL for a brand and model. It checks a private preferences cache keyed by
 * cacheKey first, then calls the resolveRouterPhoto Firebase callable function. Found URLs and
 * explicit failures are cached, so later calls with that key skip the network. Other outcomes are
 * not stored and are tried again next time. Each path reports once to the callback, when one is
 * given.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

public abstract class RouterPhotoResolver {

    public interface PhotoCallback {
        void onResult(String imageUrl);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("router_photo_cache", Context.MODE_PRIVATE);
    }

    public static void resolvePhoto(Context context, String brand, String model, String cacheKey, PhotoCallback callback) {
        // Model and cacheKey are required and brand may be empty; missing input reports null at
        // once without touching the cache.
        if (context == null || TextUtils.isEmpty(model) || TextUtils.isEmpty(cacheKey)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        SharedPreferences prefs = getPrefs(context);
        String cached = prefs.getString(cacheKey, null);
        if (cached != null) {
            if (callback != null) {
                // A cached failure marker resolves to no photo
                callback.onResult("\0FAILED".equals(cached) ? null : cached);
            }
            return;
        }

        Context applicationContext = context.getApplicationContext();
        Map<String, Object> payload = new HashMap<>();
        payload.put("brand", brand == null ? "" : brand);
        payload.put("model", model);

        FirebaseFunctions.getInstance()
                .getHttpsCallable("resolveRouterPhoto")
                .call(payload)
                .addOnSuccessListener((HttpsCallableResult result) -> {
                    // A non-map result, or an exception while reading it, leaves both values null
                    // and falls through to the uncached null branch.
                    String photoUrl = null;
                    String status = null;
                    try {
                        Object value = result.getData();
                        if (value instanceof Map) {
                            Object statusValue = ((Map<?, ?>) value).get("status");
                            Object imageUrlValue = ((Map<?, ?>) value).get("imageUrl");
                            status = statusValue == null ? null : statusValue.toString();
                            photoUrl = imageUrlValue == null ? null : imageUrlValue.toString();
                        }
                    } catch (Exception ignored) {
                    }

                    // An ok status with an empty URL is treated like an unknown status: null is
                    // reported and nothing is stored.
                    if ("ok".equals(status) && !TextUtils.isEmpty(photoUrl)) {
                        getPrefs(applicationContext).edit().putString(cacheKey, photoUrl).apply();
                        if (callback != null) {
                            callback.onResult(photoUrl);
                        }
                    } else if ("failed".equals(status)) {
                        // Once the failure marker is stored, later calls for this key resolve from
                        // the cache to null.
                        getPrefs(applicationContext).edit().putString(cacheKey, "\0FAILED").apply();
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    } else if (callback != null) {
                        callback.onResult(null);
                    }
                })
                .addOnFailureListener(e -> {
                    // A failed call is not cached, so the next request for this key reaches the
                    // function again.
                    if (callback != null) {
                        callback.onResult(null);
                    }
                });
    }
}
