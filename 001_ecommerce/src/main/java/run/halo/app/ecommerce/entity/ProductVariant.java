/*
 * Entity mapped to the product_variants table: one combination of a product's spec values, with
 * its own price, stock, codes and measures. specValues is a List, so R2dbcConfig stores it as
 * JSON.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Fields have no defaults: a new ProductVariant is used as a query-by-example probe.
 */
@Data
@Table("product_variants")
public class ProductVariant {

    @Id
    private Long id;
    private Long productId;
    private List<SpecValue> specValues;
    private BigDecimal price;
    private BigDecimal originalPrice;
    private Boolean trackInventory;
    private Integer stock;
    private String skuCode;
    private String barcode;
    /**
     * Named isShippingRequired here but shippingRequired in ProductVariantResponse and in the
     * order snapshot.
     */
    private Boolean isShippingRequired;
    private Integer weightG;
    private Integer lengthMm;
    private Integer widthMm;
    private Integer heightMm;
    private String imageUrl;
    private ProductVariantStatus status;

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED
    }

    /**
     * The value this variant takes for one of the product's specifications.
     */
    public record SpecValue(String name, String value) {
    }
}
