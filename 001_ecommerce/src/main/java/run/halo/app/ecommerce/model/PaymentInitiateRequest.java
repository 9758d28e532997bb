/*
 * Body that names the payment method to pay with; paymentMethodId is required.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;

public record PaymentInitiateRequest(@NotNull Long paymentMethodId) {
}
