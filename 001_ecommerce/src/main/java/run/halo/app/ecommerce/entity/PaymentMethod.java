/*
 * Entity mapped to the payment_methods table. provider selects the PaymentMethodProvider bean, and
 * a null isEnabled counts as disabled.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A way to pay offered on one sales channel for one scene.
 */
@Data
@Table("payment_methods")
public class PaymentMethod {

    @Id
    private Long id;
    private Long salesChannelId;
    private PaymentProvider provider;
    private PaymentScene scene;
    private String name;
    private Boolean isEnabled;
    private PaymentMethodConfig config;
}
