/*
 * Thin service over CustomerRepository that adds get-or-create by host user id; the other lookups
 * pass straight through.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Collection;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.service.CustomerService;

@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final CustomerRepository customerRepository;

    @Override
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        // Mono.defer builds the insert only when findByUserId completes empty, so an existing
        // customer is returned without any write.
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(Mono.defer(() -> customerRepository.save(
                Customer.builder().userId(userId).build())));
    }

    @Override
    public Mono<Customer> findById(Long id) {
        return customerRepository.findById(id);
    }

    @Override
    public Flux<Customer> findAllByIds(Collection<Long> ids) {
        return customerRepository.findAllById(ids);
    }
}
