/*
 * Not an entity: R2dbcConfig writes the whole object into PaymentMethod's config column as JSON.
 */
package run.halo.app.ecommerce.entity;

import java.util.Map;

import lombok.Data;

/**
 * A payment method's provider settings, stored as JSON.
 */
@Data
public class PaymentMethodConfig {

    private Map<String, Object> settings;
}
