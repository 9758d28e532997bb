/*
 * Every PrepareCheckoutRequest must carry one of these, as @NotNull enforces.
 */
package run.halo.app.ecommerce.model;

/**
 * Where a checkout started.
 */
public enum CheckoutSource {
    BUY_NOW,
    CART
}
