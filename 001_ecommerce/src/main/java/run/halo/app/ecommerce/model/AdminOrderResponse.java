package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * The order as its customer sees it, with the customer beside it.
 */
public record AdminOrderResponse(@JsonUnwrapped OrderResponse order, CustomerResponse customer) {
}
