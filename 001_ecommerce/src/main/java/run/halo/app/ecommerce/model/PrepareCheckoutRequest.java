/*
 * Checkout input is checked in two layers. Bean Validation requires a source, a non-empty item
 * list, and positive ids and quantities. The validator below catches repeated variants, a rule
 * that the annotations cannot express.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.HashSet;
import java.util.List;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The form that starts a checkout: items[i].productVariantId and items[i].quantity.
 */
public record PrepareCheckoutRequest(
    @NotNull
    CheckoutSource source,
    @NotEmpty
    List<@Valid PrepareCheckoutItem> items
) {

    public record PrepareCheckoutItem(
        @NotNull
        @Positive
        Long productVariantId,
        @NotNull
        @Positive
        Integer quantity
    ) {
    }

    /**
     * Rejects a variant listed twice, which the checkout could not map to one line.
     */
    public enum PrepareCheckoutFormValidator implements Validator {
        INSTANCE;

        @Override
        public boolean supports(Class<?> clazz) {
            return PrepareCheckoutRequest.class.isAssignableFrom(clazz);
        }

        @Override
        public void validate(Object target, Errors errors) {
            var items = ((PrepareCheckoutRequest) target).items();
            var seen = new HashSet<Long>();
            // Null ids are skipped because @NotNull already reports them, and a null list is left
            // to @NotEmpty. allMatch stops at the first id that Set.add finds already present: for
            // variants 5, 7, 5 it fails on the third item.
            if (items != null && !items.stream()
                .allMatch(item -> item.productVariantId() == null || seen.add(item.productVariantId()))) {
                errors.rejectValue("items", "Duplicated", "items must not repeat a product variant");
            }
        }
    }
}
