/*
 * Entity mapped to the sales_channels table; PaymentMethod and Order rows point to it through
 * salesChannelId.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A channel the shop sells through; orders and payment methods belong to one.
 */
@Data
@Table("sales_channels")
public class SalesChannel {

    @Id
    private Long id;
    private String name;
    private Boolean isDefault;
}
