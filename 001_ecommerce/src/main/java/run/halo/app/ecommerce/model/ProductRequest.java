/*
 * Describes the payload for a product with its fields and its variants, each variant with its own
 * price, stock, codes, shipping settings, dimensions and status. Only title, productType, status
 * and variant price are marked required in the schema.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * Request model for a product.
 */
public record ProductRequest(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String title,
    String description,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Product.ProductStatus status,
    String externalLinkUrl,
    String content,
    List<String> images,
    List<ProductVariantPayload> productVariants
) {

    /**
     * The explicit schema name gives this nested variant record its own name in the generated API
     * schema.
     */
    @Schema(name = "ProductRequestProductVariant")
    public record ProductVariantPayload(
        Long id,
        List<SpecValuePayload> specValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        BigDecimal price,
        BigDecimal originalPrice,
        Boolean trackInventory,
        Integer stock,
        String skuCode,
        String barcode,
        Long shippingProfileId,
        Boolean shippingRequired,
        Integer weightG,
        Integer lengthMm,
        Integer widthMm,
        Integer heightMm,
        String imageUrl,
        ProductVariant.ProductVariantStatus status
    ) {
    }
}
