/*
 * Read-only access to an order's fulfillments for the customer who owns it, looked up by order
 * code and returned as customer views.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.FulfillmentUcResponse;

public interface FulfillmentService {

    /**
     * The fulfillments of the customer's order; another customer's order is an input error.
     */
    Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId);
}
