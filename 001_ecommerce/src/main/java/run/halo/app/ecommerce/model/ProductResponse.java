/*
 * Builds the read model for a product by copying the entity's fields and flattening its optional
 * description, image rows and variants into plain values. The short overload serves callers that
 * have only the product row. The long one takes related rows the caller has already loaded.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * Response payload for product queries.
 */
@Builder
public record ProductResponse(
    Long id,
    String title,
    String description,
    String coverImageUrl,
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    Product.ProductStatus status,
    String externalLinkUrl,
    Instant createdAt,
    Instant updatedAt,
    String content,
    List<String> images,
    List<ProductVariantResponse> productVariants,
    BigDecimal minPrice,
    BigDecimal maxPrice,
    BigDecimal minOriginalPrice,
    BigDecimal maxOriginalPrice
) {

    /**
     * Yields null content and empty image and variant lists, for callers that have not loaded the
     * related rows.
     */
    public static ProductResponse mapProduct(Product product) {
        return mapProduct(product, null, List.of(), List.of());
    }

    /**
     * Nothing is fetched here, so the result reflects only what is passed in; images and variants
     * must be non-null because each is streamed directly.
     */
    public static ProductResponse mapProduct(Product product,
                                             @Nullable ProductDescription description, 
                                             List<ProductImage> images,
                                             List<ProductVariant> variants) {
        // A missing description record leaves content null instead of failing.
        String content = description == null ? null : description.getContent();
        // Keeps only each image's URL, in the order given; Stream.toList returns an unmodifiable
        // list.
        List<String> imagePayloads = images.stream()
            .map(ProductImage::getImageUrl)
            .toList();

        List<ProductVariantResponse> variantPayloads = variants.stream()
            .map(ProductVariantResponse::toResponse)
            .toList();

        // Price bounds come from the values stored on the product, not recomputed from the
        // variants passed in.
        return ProductResponse.builder()
            .id(product.getId())
            .title(product.getTitle())
            .description(product.getDescription())
            .coverImageUrl(product.getCoverImageUrl())
            .productType(product.getProductType())
            .specDefinition(SpecDefinitionPayload.from(product.getSpecDefinition()))
            .categoryId(product.getCategoryId())
            .status(product.getStatus())
            .externalLinkUrl(product.getExternalLinkUrl())
            .createdAt(product.getCreatedAt())
            .updatedAt(product.getUpdatedAt())
            .content(content)
            .images(imagePayloads)
            .productVariants(variantPayloads)
            .minPrice(product.getMinPrice())
            .maxPrice(product.getMaxPrice())
            .minOriginalPrice(product.getMinOriginalPrice())
            .maxOriginalPrice(product.getMaxOriginalPrice())
            .build();
    }
}
