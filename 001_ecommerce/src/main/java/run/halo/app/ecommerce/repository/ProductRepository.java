/*
 * Product data access, with a paged listing and a total row count that together can build a paged
 * result.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;

@Repository
public interface ProductRepository extends R2dbcRepository<Product, Long> {

    /**
     * Returns one page of products in the Pageable's sort order.
     */
    Flux<Product> findAllBy(Pageable pageable);

    /**
     * Counts every row, with no filter.
     */
    @Query("SELECT COUNT(*) FROM products")
    Mono<Long> countAll();
}
