/*
 * Resolves the sales channel of any request to the one stored as default and never reads the
 * exchange; with no default channel the result is empty.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;
import run.halo.app.ecommerce.repository.SalesChannelRepository;
import run.halo.app.ecommerce.service.SalesChannelResolver;

/**
 * Every request sells through the default sales channel.
 */
@Service
@RequiredArgsConstructor
class DefaultSalesChannelResolver implements SalesChannelResolver {

    private final SalesChannelRepository salesChannelRepository;

    @Override
    public Mono<SalesChannel> resolve(ServerWebExchange exchange) {
        return salesChannelRepository.findFirstByIsDefaultTrue();
    }
}
