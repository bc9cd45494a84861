package paging;

import config2.ConfigReader;
import config2.ConfigurationDefaults;
import responses.ResponseFactory;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.container.AsyncResponse;

/**
 * Runs the paged REST listings: checks the requested page size and loads the page.
 */
@Singleton
public class PagedDataService {

    private final int minLimit;
    private final int maxLimit;
    private final int defaultLimit;

    @Inject
    public PagedDataService(final @NotNull ConfigReader configReader) {
        this.minLimit = configReader.getInt(ConfigurationDefaults.restApiPaginationPageSizeMin);
        this.maxLimit = configReader.getInt(ConfigurationDefaults.restApiPaginationPageSizeMax);
        this.defaultLimit = configReader.getInt(ConfigurationDefaults.restApiPaginationPageSizeDefault);
    }

    /**
     * A limit of 0 (not given) means the default page size; any other limit must lie between the
     * configured minimum and maximum, else the response is resumed with 400.
     *
     * @return the page to load, or null when the response was already resumed
     */
    public @Nullable PageRequest parseRequest(
            final @NotNull AsyncResponse response, final int limit, final @Nullable String cursor) {
        final int pageSize = limit == 0 ? defaultLimit : limit;
        if (pageSize < minLimit || pageSize > maxLimit) {
            response.resume(ResponseFactory.badRequest(
                    "Query parameter 'limit' must be between " + minLimit + " and " + maxLimit));
            return null;
        }
        return new PageRequest(cursor == null ? "" : cursor, pageSize);
    }

    public <T, R> @NotNull ListenableFuture<DataPage<T>> fetch(
            final @NotNull AbstractDataPresenter<T, R> presenter, final @NotNull PageRequest request) {
        return presenter.load(request);
    }
}
