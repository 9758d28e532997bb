/*
 * View of a PaymentSession for clients. from copies the code, method, status and creation time,
 * and leaves out id, orderId, gatewayTradeNo and expireAt.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentSessionUcResponse(String sessionCode, Long paymentMethodId,
                                       PaymentSession.PaymentSessionStatus status,
                                       Instant createdAt) {

    public static PaymentSessionUcResponse from(PaymentSession session) {
        return new PaymentSessionUcResponse(session.getSessionCode(),
            session.getPaymentMethodId(), session.getStatus(), session.getCreatedAt());
    }
}
