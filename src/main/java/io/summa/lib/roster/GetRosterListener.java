/*
 * Callback that says a roster fetch finished, with no data passed, or failed with an API error.
 */
package io.summa.lib.roster;

import io.summa.lib.helper.ApiError;

public interface GetRosterListener {

    void onRosterGet();

    void onError(ApiError error);

}
