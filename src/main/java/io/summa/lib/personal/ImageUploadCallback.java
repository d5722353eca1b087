/*
 * Reports an image upload's outcome: success, or failure with an ApiError.
 */
package io.summa.lib.personal;

import io.summa.lib.helper.ApiError;

public interface ImageUploadCallback {
    public void onImageUploaded();
    public void onError(ApiError err);
}
