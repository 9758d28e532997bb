/*
 * API view of an Order. It leaves out updatedAt and adds items, the order's lines as OrderItem
 * entities.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;

@Builder
public record OrderResponse(
    Long id,
    String orderCode,
    Long customerId,
    Long salesChannelId,
    BigDecimal totalAmount,
    Order.OrderShippingAddress shippingAddress,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    Order.RefundStatus refundStatus,
    String customerNotes,
    Instant paidAt,
    Instant createdAt,
    List<OrderItem> items
) {
}
