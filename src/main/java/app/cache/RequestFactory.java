package app.cache;

import net.HttpRequest;
import net.HttpResponse;

public interface RequestFactory {
    /**
     * Turns an HttpRequest into its HttpResponse, whatever the create name suggests.
     */
    HttpResponse create(HttpRequest request);
}
