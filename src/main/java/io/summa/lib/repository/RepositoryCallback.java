package io.summa.lib.repository;

import io.realm.RealmModel;
import io.realm.RealmResults;
import io.summa.lib.helper.ApiError;

/**
 * Provide callbacks used for get list of items, or notify about result of operation
 */
public interface RepositoryCallback {

    interface OnRepositoryCallback {
        void onSuccess();

        void onError(ApiError error);
    }

    interface OnGetAllCallback<T extends RealmModel> {
        void onSuccess(RealmResults<T> data);

        void onError(String errorMessage);
    }
}
