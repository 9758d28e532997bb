/*
 * Produces order codes as random UUIDs with the hyphens removed, giving 32 hex characters per
 * code.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.UUID;

import reactor.core.publisher.Mono;

class UuidOrderCodeGenerator implements OrderCodeGenerator {

    @Override
    public Mono<String> generateCode() {
        return Mono.fromSupplier(() -> UUID.randomUUID().toString().replace("-", ""));
    }
}
