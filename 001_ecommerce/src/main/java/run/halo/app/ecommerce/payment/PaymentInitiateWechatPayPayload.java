package run.halo.app.ecommerce.payment;

/**
 * Only a type so far: no provider here reads it.
 */
public record PaymentInitiateWechatPayPayload() {
}
