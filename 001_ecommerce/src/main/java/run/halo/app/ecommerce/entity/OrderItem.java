/*
 * Entity mapped to the order_items table: one line of an order, linked by orderId. Title, image
 * and unitPrice are held on the line itself rather than looked up through productId. R2dbcConfig
 * stores productVariantSnapshot whole as one JSON column.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_items")
public class OrderItem {

    @Id
    private Long id;
    private Long orderId;
    private Long productVariantId;
    private Long productId;
    private BigDecimal unitPrice;
    private Integer quantity;
    private String itemTitle;
    private String itemImageUrl;
    private ProductVariantSnapshot productVariantSnapshot;

    /**
     * The variant as it was when the order was created.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductVariantSnapshot {
        private Long productVariantId;
        private String skuCode;
        private String barcode;
        private String imageUrl;
        /**
         * These spec values, such as Color: Red, are saved inside the snapshot's JSON and not in a
         * column of their own.
         */
        private List<ProductVariant.SpecValue> specValues;
        private Boolean shippingRequired;
        private Integer weightG;
        private Integer lengthMm;
        private Integer widthMm;
        private Integer heightMm;
    }
}
