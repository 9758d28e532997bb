/*
 * Address data access, always scoped to one customer.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;

@Repository
public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {

    /**
     * Most recently updated addresses come first.
     */
    Flux<UserAddress> findAllByCustomerIdOrderByUpdatedAtDesc(Long customerId);

    Flux<UserAddress> findAllByCustomerId(Long customerId);

    /**
     * An id that belongs to another customer yields an empty result.
     */
    Mono<UserAddress> findByIdAndCustomerId(Long id, Long customerId);
}
