/*
 * Reactive R2DBC repository for SalesChannel rows; its derived query gives the first channel
 * flagged as default, or completes empty when none is.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.SalesChannel;

@Repository
public interface SalesChannelRepository extends R2dbcRepository<SalesChannel, Long> {

    Mono<SalesChannel> findFirstByIsDefaultTrue();
}
