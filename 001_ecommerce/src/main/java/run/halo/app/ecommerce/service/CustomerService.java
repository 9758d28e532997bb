/*
 * Access to Customer records, keyed either by their own id or by the host user id, which
 * ensureCustomerByUserId maps to exactly one customer.
 */
package run.halo.app.ecommerce.service;

import java.util.Collection;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

public interface CustomerService {

    /**
     * The customer of the given host user, created on first use.
     */
    Mono<Customer> ensureCustomerByUserId(String userId);

    Mono<Customer> findById(Long id);

    Flux<Customer> findAllByIds(Collection<Long> ids);
}
