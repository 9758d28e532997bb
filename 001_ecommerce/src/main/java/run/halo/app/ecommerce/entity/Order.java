/*
 * Entity mapped to the orders table. The shipping address is a nested object that R2dbcConfig
 * stores as one JSON column, and the four status enums are kept as their names. Auditing sets
 * createdAt and updatedAt. PaymentServiceImpl starts a payment only while status is OPEN and
 * paymentStatus is PENDING.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Fields have no defaults: a new Order is used as a query-by-example probe. A status left null
 * is not inserted, so the row takes the column default OPEN.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("orders")
public class Order {

    @Id
    private Long id;
    /**
     * Callers pass orderCode, not id; PaymentServiceImpl looks the order up by this code.
     */
    private String orderCode;
    private Long customerId;
    /**
     * A payment method can be used to pay this order only when its salesChannelId equals this
     * value.
     */
    private Long salesChannelId;
    private BigDecimal totalAmount;
    private OrderShippingAddress shippingAddress;
    private OrderStatus status;
    private OrderPaymentStatus paymentStatus;
    private OrderFulfillmentStatus fulfillmentStatus;
    private RefundStatus refundStatus;
    private String customerNotes;
    private Instant paidAt;
    @CreatedDate
    private Instant createdAt;
    @LastModifiedDate
    private Instant updatedAt;

    public enum OrderStatus {
        OPEN,
        ARCHIVED
    }

    public enum OrderPaymentStatus {
        PENDING,
        PAID
    }

    public enum OrderFulfillmentStatus {
        PENDING,
        FULFILLED
    }

    public enum RefundStatus {
        /**
         * NONE is the only value, so refundStatus holds either NONE or null.
         */
        NONE
    }

    /**
     * A copy of the customer's address taken when the order is created.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OrderShippingAddress {
        private String firstName;
        private String lastName;
        private String contactPhone;
        private String province;
        private String provinceCode;
        private String city;
        private String cityCode;
        private String district;
        private String districtCode;
        private String streetAddress;
        private String postalCode;
    }
}
