/*
 * Provider kinds, matched against each provider bean's getProvider().
 */
package run.halo.app.ecommerce.entity;

public enum PaymentProvider {
    MANUAL
}
