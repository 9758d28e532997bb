package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * 管理员订单查询参数
 * @param customerId        买家 ID
 * @param orderCode         订单编号
 * @param paymentStatus     支付状态
 * @param fulfillmentStatus 履约状态
 * @param refundStatus      退款状态
 */
@Builder
@Schema(description = "管理员订单查询条件")
public record AdminOrderQuery(
        @Schema(description = "买家 ID") Long customerId,
        @Schema(description = "订单编号") String orderCode,
        @Schema(description = "支付状态") Order.OrderPaymentStatus paymentStatus,
        @Schema(description = "履约状态") Order.OrderFulfillmentStatus fulfillmentStatus,
        @Schema(description = "退款状态") Order.RefundStatus refundStatus
) {}
