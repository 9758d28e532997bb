/*
 * Carries the checkout data of one gateway; ManualPaymentProvider fills only manual.
 */
package run.halo.app.ecommerce.payment;

import lombok.Builder;

@Builder
public record PaymentInitiateGatewayPayload(
    PaymentInitiateWechatPayPayload wechatPay,
    PaymentInitiateAlipayPayload alipay,
    PaymentInitiateManualPayload manual
) {

}
