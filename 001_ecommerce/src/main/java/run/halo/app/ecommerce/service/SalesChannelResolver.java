/*
 * Decides for each request which sales channel applies, so callers need not know how the channel
 * is chosen.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

public interface SalesChannelResolver {

    /**
     * The sales channel a request sells through, or empty when there is none.
     */
    Mono<SalesChannel> resolve(ServerWebExchange exchange);
}
