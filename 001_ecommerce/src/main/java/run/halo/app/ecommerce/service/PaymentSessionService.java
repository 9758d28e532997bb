/*
 * Read access to an order's successful payment sessions, limited to the customer who owns that
 * order.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentSessionUcResponse;

public interface PaymentSessionService {

    /**
     * The successful payment sessions of the customer's order.
     */
    Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId);
}
