/*
 * Console-side contract for orders: read one order or a page of them as AdminOrderResponse, and
 * record a payment by hand. OrderConsoleRouter calls one of these methods per request.
 */
package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;

public interface AdminOrderService {

    Mono<AdminOrderResponse> getOrderById(Long id);

    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    /**
     * Marks a pending order with items as paid and cancels its open payment sessions.
     */
    Mono<Void> markOrderAsPaid(Long id);
}
