/*
 * Reactive R2DBC repository for OrderItem rows, streaming the items of one order or, in a single
 * query, the items of many orders at once.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.OrderItem;

@Repository
public interface OrderItemRepository extends R2dbcRepository<OrderItem, Long> {

    Flux<OrderItem> findAllByOrderId(Long orderId);

    Flux<OrderItem> findAllByOrderIdIn(Collection<Long> orderIds);
}
