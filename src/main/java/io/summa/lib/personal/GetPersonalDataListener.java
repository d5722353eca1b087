package io.summa.lib.personal;

import io.summa.lib.helper.ApiError;

/**
 * Receives the outcome of populatePersonalData: success carries no data, failure carries an
 * ApiError.
 */
public interface GetPersonalDataListener {
    /**
     * Method will be called when user data was updated in DB
     */
    public void onPersonalDataGet();
    /**
     * Method will be called in case of an exception during user data update
     * @param err
     */
    public void onError(ApiError err);
}
