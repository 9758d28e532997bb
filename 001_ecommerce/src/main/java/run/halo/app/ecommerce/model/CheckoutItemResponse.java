package run.halo.app.ecommerce.model;

/**
 * A checkout line in {@link CheckoutContextResponse}, which nothing builds yet.
 */
public record CheckoutItemResponse() {
}
