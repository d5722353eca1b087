/*
 * Reports whether setting a push token succeeded or failed with an ApiError.
 */
package io.summa.lib.pushnotification;

import io.summa.lib.helper.ApiError;

public interface SetTokenListener {
    void onSuccess();
    void onError(ApiError err);
}
