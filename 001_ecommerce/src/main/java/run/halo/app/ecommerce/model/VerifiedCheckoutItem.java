/*
 * Mutable Lombok bean for one checkout line, with a builder and both constructors; price is a
 * BigDecimal, so amounts keep exact decimals.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A checkout line whose variant and price were read from the store when the context was made.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class VerifiedCheckoutItem {

    private Long productId;
    private Long productVariantId;
    private String title;
    private BigDecimal price;
    private Integer quantity;
    private Long selectedShippingRateId;
}
