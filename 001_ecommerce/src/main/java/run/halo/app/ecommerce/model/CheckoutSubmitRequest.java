/*
 * Applies a client's checkout edits to an existing checkout context. Item edits are matched to the
 * context's items by product variant id and change only quantity and shipping rate. Address, notes
 * and the save-address flag are then copied onto the context.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Checkout modification request payload.
 */
public record CheckoutSubmitRequest(
    @Nullable
    List<@Valid CheckoutSubmitItem> items,
    @Nullable
    @Positive
    Long selectedAddressId,
    @Nullable
    @Size(max = 500)
    String customerNotes,
    @Nullable
    @Valid
    UserAddressCreateRequest userAddress,
    Boolean saveAsNewAddress
) {

    public void apply(CheckoutContext context) {
        // A null item list counts as empty. Two submitted items with the same productVariantId
        // make Collectors.toMap throw IllegalStateException.
        Map<Long, CheckoutSubmitItem> productVariantItemMap = Optional.ofNullable(items)
            .orElse(List.of())
            .stream()
            .collect(Collectors.toMap(CheckoutSubmitItem::productVariantId, Function.identity()));
        context.getItems()
            .forEach(item -> {
                var submitItem = productVariantItemMap.get(item.getProductVariantId());
                // Only items already in the context change. Submitted variants missing from the
                // context are ignored, and unmatched context items keep their values.
                if (submitItem != null) {
                    submitItem.apply(item);
                }
            });
        // These are set without any null check, so a null here clears an address, notes or flag
        // set earlier.
        context.setSelectedAddressId(selectedAddressId);
        context.setCustomerNotes(customerNotes);
        context.setUserAddress(userAddress);
        context.setSaveAsNewAddress(saveAsNewAddress);
    }

    public record CheckoutSubmitItem(
        @NotNull
        @Positive
        Long productVariantId,
        @NotNull
        @Positive
        Integer quantity,
        @Nullable
        @Positive
        Long selectedShippingRateId
    ) {

        /**
         * Both values are copied as given, so a null selectedShippingRateId clears the item's
         * earlier choice.
         */
        public void apply(VerifiedCheckoutItem item) {
            item.setQuantity(quantity);
            item.setSelectedShippingRateId(selectedShippingRateId);
        }
    }
}
