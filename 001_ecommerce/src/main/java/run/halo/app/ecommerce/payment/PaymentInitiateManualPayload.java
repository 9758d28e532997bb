package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * The bank details a customer transfers to.
 */
@Builder
public record PaymentInitiateManualPayload(
    String instructions,
    String accountName,
    String accountNumber,
    String bankName,
    String bankAddress
) {
}
