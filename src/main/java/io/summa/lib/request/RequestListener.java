/*
 * Callback that receives either a response of any number of values, or an API error with extra
 * arguments.
 */
package io.summa.lib.request;

import io.summa.lib.helper.ApiError;

public interface RequestListener {

    void onResponse(Object... response);

    void onError(ApiError error, Object... argument);

}
