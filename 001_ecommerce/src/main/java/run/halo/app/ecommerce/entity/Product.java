/*
 * Entity mapped to the products table. specDefinition is a List, so R2dbcConfig stores it as a
 * JSON column, and auditing fills createdAt and updatedAt.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Fields have no defaults: a new Product is used as a query-by-example probe.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("products")
public class Product {

    @Id
    private Long id;
    private String title;
    private String description;
    private String coverImageUrl;
    private ProductType productType;
    /**
     * Each entry names one spec and its allowed values, and a variant's specValues pick one value
     * per spec. For example, Color: Red, Blue together with Size: S, M allow 2 × 2 = 4
     * combinations.
     */
    private List<SpecDefinition> specDefinition;
    private Long categoryId;
    private ProductStatus status;
    private String externalLinkUrl;
    private BigDecimal minPrice;
    private BigDecimal maxPrice;
    private BigDecimal minOriginalPrice;
    private BigDecimal maxOriginalPrice;
    @CreatedDate
    private Instant createdAt;
    @LastModifiedDate
    private Instant updatedAt;

    public enum ProductType {
        PHYSICAL,
        EXTERNAL
    }

    public enum ProductStatus {
        DRAFT,
        PUBLISHED
    }

    /**
     * One specification and the values a variant may take for it, such as Color: Red, Blue.
     */
    public record SpecDefinition(String name, List<String> values) {
    }
}
