package io.summa.lib.presence;

import io.summa.lib.helper.ApiError;
import io.summa.lib.model.realm.Presence;

import java.util.List;

/**
 * Provides all possible callbacks that could happened on 'request presence' request to the SDK API.
 */
public interface GetPresenceListener {
    /**
     * Called when SDK successfully received the presence info.
     * @param presence is a {@link List} of {@link Presence} that contains users presences.
     */
    public void onPresenceGet(List<Presence> presence);

    /**
     * Called when request was executed with some type of 'error'.
     * @param error is a {@link ApiError} instance present what type of error occurs during process.
     */
    public void onError(ApiError error);
}
