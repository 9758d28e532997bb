/*
 * Wraps the created order, so the reply holds it under one order field.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

@Builder
public record OrderCreateResponse(OrderResponse order) {
}
