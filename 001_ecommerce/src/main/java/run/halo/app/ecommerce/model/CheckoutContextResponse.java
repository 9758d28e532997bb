/*
 * Carries a checkout context back to the client: its items, the pricing result, a chosen saved
 * address or an entered address, where the checkout came from, its sales channel and the payment
 * methods offered.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Response model for a checkout context.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckoutContextResponse {

    private String id;

    private List<CheckoutItemResponse> items;

    private CalculateResult calculateResult;

    @Nullable
    private Long selectedAddressId;

    @Nullable
    private UserAddressCreateRequest userAddress;

    private CheckoutSource source;

    private Long salesChannelId;

    private List<PaymentMethodPublicResponse> availablePaymentMethods;
}
