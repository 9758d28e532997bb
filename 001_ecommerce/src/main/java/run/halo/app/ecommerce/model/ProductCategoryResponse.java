/*
 * API view of a ProductCategory. toResponse copies the entity's fields and takes the children list
 * from the caller, who decides whether it is empty or a built subtree.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.ProductCategory;

/**
 * children is filled only in the tree; the flat list leaves it empty.
 */
public record ProductCategoryResponse(
    Long id,
    String name,
    Long parentId,
    Integer sortOrder,
    List<ProductCategoryResponse> children
) {

    public static ProductCategoryResponse toResponse(ProductCategory category,
        List<ProductCategoryResponse> children) {
        return new ProductCategoryResponse(category.getId(), category.getName(),
            category.getParentId(), category.getSortOrder(), children);
    }
}
