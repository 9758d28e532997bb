package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request model for a product category; a null parentId makes a root category.
 */
public record ProductCategoryRequest(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String name,
    Long parentId,
    Integer sortOrder
) {
}
