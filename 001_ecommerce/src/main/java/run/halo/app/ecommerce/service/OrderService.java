package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Every lookup here is scoped to the customer id as well as the order code, so an order that
 * belongs to another customer behaves exactly like one that does not exist. The implementation
 * reports both cases with the same input error, and the ownership check answers false rather than
 * failing.
 */
public interface OrderService {

    /**
     * Create an order from the given checkout context.
     *
     * @param customerId customer id
     * @param checkoutContext verified checkout context
     * @return created order response
     */
    Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext checkoutContext);

    /**
     * Get an order by its code that belongs to the specified customer.
     *
     * @param customerId customer id
     * @param orderCode order code
     * @return order response
     */
    Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode);

    /**
     * Check if an order with the given code belongs to the specified customer.
     *
     * @param customerId customer id
     * @param orderCode order code
     * @return true if owned by customer, false otherwise
     */
    Mono<Boolean> isOrderOwnedByCustomer(Long customerId, String orderCode);

    /**
     * Page orders that belong to the specified customer.
     *
     * @param customerId customer id
     * @param pageable pagination parameters
     * @return page of order responses
     */
    Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, Pageable pageable);

    /**
     * Mark an order as received by the customer who owns it.
     *
     * @param customerId the ID of the customer who owns the order
     * @param orderCode the code of the order to be marked as received
     * @return a Mono that completes when the order is marked as received, or errors if the order
     *         does not belong to the customer, cannot be found or is not paid and fulfilled
     */
    Mono<Void> markOrderAsReceived(Long customerId, String orderCode);

}
