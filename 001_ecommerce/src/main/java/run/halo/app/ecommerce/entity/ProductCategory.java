/*
 * Entity mapped to the product_categories table; categories form a tree through parentId, which
 * refers to another category's id.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A category; parentId is null for a root category.
 */
@Data
@Table("product_categories")
public class ProductCategory {

    @Id
    private Long id;
    private String name;
    private Long parentId;
    private Integer sortOrder;
}
