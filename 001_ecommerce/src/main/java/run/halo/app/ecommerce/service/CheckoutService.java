/*
 * Builds and prices checkout contexts. createContext checks the requested items and snapshots
 * them, and calculate reprices them from current data. cleanUpContext drops a finished context
 * from the session. A context is created first, priced by calculate as needed, and cleaned up
 * last.
 */
package run.halo.app.ecommerce.service;

import org.jspecify.annotations.Nullable;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;

public interface CheckoutService {

    /**
     * A new context for the requested published variants, priced as stored now.
     */
    Mono<CheckoutContext> createContext(@Nullable Long customerId, PrepareCheckoutRequest request);

    /**
     * The context's totals from the variants' current prices.
     */
    Mono<CalculateResult> calculate(CheckoutContext context);

    /**
     * Removes the context from the web session.
     */
    Mono<Void> cleanUpContext(ServerWebExchange exchange, CheckoutContext context);
}
