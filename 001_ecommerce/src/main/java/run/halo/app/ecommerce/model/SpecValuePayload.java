/*
 * Turns wire spec values into ProductVariant.SpecValue records. to requires a non-null list: a
 * null one throws NullPointerException at stream().
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * A variant's value for one product specification on the wire.
 */
public record SpecValuePayload(String name, String value) {

    public static List<ProductVariant.SpecValue> to(List<SpecValuePayload> payloads) {
        return payloads.stream()
            .map(payload -> new ProductVariant.SpecValue(payload.name(), payload.value()))
            .toList();
    }
}
