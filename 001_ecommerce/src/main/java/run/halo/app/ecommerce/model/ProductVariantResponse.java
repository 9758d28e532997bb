/*
 * API view of a ProductVariant, with the entity's fields in the same order. toResponse copies them
 * by position, so adding a field means editing both the record and that call.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.ProductVariant;

public record ProductVariantResponse(
    Long id,
    Long productId,
    List<ProductVariant.SpecValue> specValues,
    BigDecimal price,
    BigDecimal originalPrice,
    Boolean trackInventory,
    Integer stock,
    String skuCode,
    String barcode,
    Boolean shippingRequired,
    Integer weightG,
    Integer lengthMm,
    Integer widthMm,
    Integer heightMm,
    String imageUrl,
    ProductVariant.ProductVariantStatus status
) {

    /**
     * isShippingRequired becomes shippingRequired, and the specValues list is passed on as the
     * same object.
     */
    public static ProductVariantResponse toResponse(ProductVariant variant) {
        return new ProductVariantResponse(variant.getId(), variant.getProductId(),
            variant.getSpecValues(), variant.getPrice(), variant.getOriginalPrice(),
            variant.getTrackInventory(), variant.getStock(), variant.getSkuCode(),
            variant.getBarcode(), variant.getIsShippingRequired(), variant.getWeightG(),
            variant.getLengthMm(), variant.getWidthMm(), variant.getHeightMm(),
            variant.getImageUrl(), variant.getStatus());
    }
}
