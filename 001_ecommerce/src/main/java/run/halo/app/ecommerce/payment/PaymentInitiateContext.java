/*
 * Hands the chosen PaymentMethod to a provider's initiatePayment.
 */
package run.halo.app.ecommerce.payment;

import run.halo.app.ecommerce.entity.PaymentMethod;

public record PaymentInitiateContext(PaymentMethod method) {
}
