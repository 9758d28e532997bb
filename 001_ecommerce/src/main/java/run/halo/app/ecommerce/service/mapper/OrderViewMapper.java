/*
 * Turns Order entities and their items into the customer-facing OrderResponse, and wraps that with
 * an optional customer for the admin view, so both views always carry the same order fields.
 */
package run.halo.app.ecommerce.service.mapper;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Builds the order views; null items count as none.
 */
public final class OrderViewMapper {

    private OrderViewMapper() {
    }

    public static OrderResponse toUserOrderResponse(Order order,
        @Nullable Collection<OrderItem> items) {
        return OrderResponse.builder()
            .id(order.getId())
            .orderCode(order.getOrderCode())
            .customerId(order.getCustomerId())
            .salesChannelId(order.getSalesChannelId())
            .totalAmount(order.getTotalAmount())
            .shippingAddress(order.getShippingAddress())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .paidAt(order.getPaidAt())
            .createdAt(order.getCreatedAt())
            .items(items == null ? List.of() : List.copyOf(items))
            .build();
    }

    public static AdminOrderResponse toAdminOrderResponse(Order order,
        @Nullable Collection<OrderItem> items, @Nullable CustomerResponse customer) {
        // The customer may be null and is passed on as is; toUserOrderResponse builds the order
        // part.
        return new AdminOrderResponse(toUserOrderResponse(order, items), customer);
    }
}
