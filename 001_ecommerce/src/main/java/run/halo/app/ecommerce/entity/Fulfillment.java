/*
 * Entity mapped to the fulfillments table; each row points to its order through orderId and
 * carries a carrier and a tracking number.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One shipment of an order.
 */
@Data
@Table("fulfillments")
public class Fulfillment {

    @Id
    private Long id;
    private Long orderId;
    private String carrier;
    private String trackingNumber;
    private Instant shippedAt;
}
