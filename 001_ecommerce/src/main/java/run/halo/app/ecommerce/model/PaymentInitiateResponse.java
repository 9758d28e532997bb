package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.payment.PaymentInitiateGatewayPayload;
import run.halo.app.ecommerce.payment.PaymentResponseType;

/**
 * The payment session and what the provider asks the customer to do.
 */
public record PaymentInitiateResponse(
    String sessionCode,
    boolean success,
    PaymentResponseType responseType,
    PaymentInitiateGatewayPayload payload
) {
}
