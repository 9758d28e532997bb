package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * A provider's answer to a payment initiation.
 */
@Builder
public record PaymentInitiatePayload(
    boolean success,
    PaymentInitiateGatewayPayload payload,
    PaymentResponseType responseType
) {
}
