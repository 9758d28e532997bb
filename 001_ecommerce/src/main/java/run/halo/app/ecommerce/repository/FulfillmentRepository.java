/*
 * Reactive R2DBC repository for Fulfillment rows; its derived query streams every fulfillment that
 * belongs to one order id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Fulfillment;

@Repository
public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {

    Flux<Fulfillment> findAllByOrderId(Long orderId);
}
