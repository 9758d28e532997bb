/*
 * Abstraction over how order codes are produced, implemented by UuidOrderCodeGenerator.
 */
package run.halo.app.ecommerce.service.impl;

import reactor.core.publisher.Mono;

/**
 * Makes order codes; each subscription gives a new code, so a retry tries another.
 */
interface OrderCodeGenerator {

    Mono<String> generateCode();
}
