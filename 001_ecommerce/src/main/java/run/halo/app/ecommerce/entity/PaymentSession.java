/*
 * Entity mapped to the payment_sessions table, linking one order to one payment method.
 * PaymentServiceImpl reuses a PENDING session while its expireAt still lies ahead and otherwise
 * saves a new one. Expired PENDING rows therefore stay behind.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One attempt to pay an order with one payment method.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_sessions")
public class PaymentSession {

    @Id
    private Long id;
    /**
     * Made of 32 hex characters: a random UUID with its hyphens removed.
     */
    private String sessionCode;
    private String gatewayTradeNo;
    private Long orderId;
    private Long paymentMethodId;
    private PaymentSessionStatus status;
    private Instant expireAt;
    @CreatedDate
    private Instant createdAt;

    public enum PaymentSessionStatus {
        PENDING,
        SUCCEEDED,
        CANCELLED
    }
}
