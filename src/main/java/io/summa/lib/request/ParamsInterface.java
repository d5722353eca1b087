/*
 * Supplies the parameters of a request as a JSON array.
 */
package io.summa.lib.request;

import org.json.JSONArray;

public interface ParamsInterface {

    JSONArray getParams();

}
