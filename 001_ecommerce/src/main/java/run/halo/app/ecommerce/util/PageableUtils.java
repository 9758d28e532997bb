/*
 * Shared paging for list endpoints: resolvePageable reads the request and buildParameters
 * documents the same two parameters, so the two must change together.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

/**
 * Paging from the query parameters page (from 1, default 1) and size (1 to 100, default 20),
 * newest id first.
 */
public final class PageableUtils {

    private PageableUtils() {
    }

    /**
     * A size above 100 is capped; a value below 1 or not a number answers 400.
     */
    public static Pageable resolvePageable(ServerWebExchange exchange) {
        var params = exchange.getRequest().getQueryParams();
        int page = positiveOrDefault(params.getFirst("page"), "page", 1);
        int size = Math.min(positiveOrDefault(params.getFirst("size"), "size", 20), 100);
        // Example: ?page=3&size=250 gives size 100 and PageRequest index 2, since PageRequest
        // counts pages from 0 while the API counts from 1.
        return PageRequest.of(page - 1, size, Sort.by(Sort.Direction.DESC, "id"));
    }

    /**
     * Only documents the parameters; it neither reads nor checks them.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("page")
                .description("Page number, starting from 1 (default 1).")
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("size")
                .description("Page size between 1 and 100 (default 20).")
                .implementation(Integer.class));
    }

    private static int positiveOrDefault(String value, String name, int defaultValue) {
        // A missing, empty or blank parameter falls back to the default instead of failing.
        if (!StringUtils.hasText(value)) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value);
            // Zero and negative numbers fall through to the same error as non-numbers; a number
            // beyond int range fails parsing and ends there too.
            if (parsed >= 1) {
                return parsed;
            }
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new ServerWebInputException(name + " must be a number greater than zero");
    }
}
