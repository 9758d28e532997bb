/*
 * Reactive R2DBC repository for PaymentMethod rows, with a derived query that streams every method
 * configured for one sales channel.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentMethod;

@Repository
public interface PaymentMethodRepository extends R2dbcRepository<PaymentMethod, Long> {

    Flux<PaymentMethod> findAllBySalesChannelId(Long salesChannelId);
}
