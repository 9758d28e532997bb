/*
 * Product variant data access: lookup and deletion by owning product, plus an atomic stock
 * deduction.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;

@Repository
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {

    Flux<ProductVariant> findByProductId(Long productId);

    Flux<ProductVariant> findByProductIdIn(Collection<Long> productIds);

    /**
     * Removes every variant of the product in one call.
     */
    Mono<Void> deleteByProductId(Long productId);

    /**
     * Deducts only when the variant tracks inventory and has enough stock, in a single UPDATE so
     * concurrent deductions cannot push stock below zero. For example, stock 3 with quantity 5
     * gives 0 and leaves stock at 3. An untracked variant also gives 0.
     */
    @Modifying
    @Query("UPDATE product_variants SET stock = stock - :quantity WHERE id = :productVariantId "
        + "AND track_inventory = TRUE AND stock >= :quantity")
    Mono<Integer> deductStock(Long productVariantId, Integer quantity);
}
