/*
 * Used by handlers such as OrderConsoleRouter.listOrders to obtain their query objects.
 */
package run.halo.app.ecommerce.util;

import java.util.function.Consumer;

import org.springframework.core.ResolvableType;
import org.springframework.web.bind.support.WebExchangeDataBinder;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Binds a request's query and form values to a type and validates it.
 */
public final class BindUtils {

    private BindUtils() {
    }

    /**
     * Runs the validators the customizer adds to the binder; binding or validation errors
     * answer 400.
     */
    public static <T> Mono<T> bindAndValidate(Class<T> type,
        Consumer<WebExchangeDataBinder> binderCustomizer, ServerWebExchange exchange) {
        // No target instance is given; construct creates one of the target type from the
        // exchange's values, so the type must be constructible from them.
        var binder = new WebExchangeDataBinder(null);
        binder.setTargetType(ResolvableType.forClass(type));
        binderCustomizer.accept(binder);
        return binder.construct(exchange)
            .then(Mono.defer(() -> {
                var result = binder.getBindingResult();
                // Validation runs only after a clean bind, so a type conversion error is reported
                // alone, without validator errors added on top of it.
                if (!result.hasErrors()) {
                    binder.validate();
                }
                if (result.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(result));
                }
                return Mono.just(type.cast(binder.getTarget()));
            }));
    }
}
