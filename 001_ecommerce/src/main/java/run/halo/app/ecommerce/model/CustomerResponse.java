/*
 * API view of a Customer; toResponse copies its three fields one to one.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.Customer;

public record CustomerResponse(Long id, String userId, Instant createdAt) {

    public static CustomerResponse toResponse(Customer customer) {
        return new CustomerResponse(customer.getId(), customer.getUserId(),
            customer.getCreatedAt());
    }
}
