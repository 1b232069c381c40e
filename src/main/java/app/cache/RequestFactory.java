/*
 * Contract mapping an OkHttp Request directly to its returned Response.
 */
package app.cache;

import okhttp3.Request;
import okhttp3.Response;

public interface RequestFactory {
    Response create(Request request);
}
