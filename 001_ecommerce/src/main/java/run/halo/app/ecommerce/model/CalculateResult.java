/*
 * Immutable: Lombok's @Value makes the fields final and adds getters but no setters.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

/**
 * Totals of a checkout; two results are equal when their amounts are.
 */
@Value
@Builder
public class CalculateResult {

    BigDecimal subtotal;
    BigDecimal payableAmount;
}
