/*
 * Converts product specs in both directions between the wire record and Product.SpecDefinition,
 * field for field.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Product;

/**
 * A product specification on the wire; null lists map to null.
 */
public record SpecDefinitionPayload(String name, List<String> values) {

    public static List<SpecDefinitionPayload> from(List<Product.SpecDefinition> definitions) {
        // Stream.toList returns an unmodifiable list, while the inner values lists are passed on
        // as they are.
        return definitions == null ? null : definitions.stream()
            .map(definition -> new SpecDefinitionPayload(definition.name(), definition.values()))
            .toList();
    }

    public static List<Product.SpecDefinition> to(List<SpecDefinitionPayload> payloads) {
        return payloads == null ? null : payloads.stream()
            .map(payload -> new Product.SpecDefinition(payload.name(), payload.values()))
            .toList();
    }
}
