/*
 * Reports whether saving user data succeeded, or failed with an ApiError.
 */
package io.summa.lib.personal;

import io.summa.lib.helper.ApiError;

public interface OnUserDataSetCallback {
    void onSuccess();
    void onError(ApiError err);
}
