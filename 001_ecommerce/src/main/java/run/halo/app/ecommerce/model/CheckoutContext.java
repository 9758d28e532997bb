/*
 * Mutable state for one checkout: verified items, calculated totals, address choice, notes,
 * channel, payment method and source, with Lombok-generated accessors, builder and constructors.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * 结账上下文
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CheckoutContext {

    private String id;
    private List<VerifiedCheckoutItem> items;
    private CalculateResult calculateResult;
    @Nullable private Long selectedAddressId;
    private String customerNotes;
    private Long salesChannelId;
    @Nullable private Long selectedPaymentMethodId;
    private CheckoutSource source;
    // 没有选择服务器存储的现有地址时，传入一个新地址
    @Nullable
    UserAddressCreateRequest userAddress;
    /**
     * A boxed Boolean, so null (unset) is distinct from false.
     */
    @Nullable
    Boolean saveAsNewAddress;
}
