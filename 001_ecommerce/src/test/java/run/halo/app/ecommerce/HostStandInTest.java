package run.halo.app.ecommerce;

import org.junit.jupiter.api.Test;

class HostStandInTest extends ShopTestSupport {

    @Test
    void mountsRoutesBehindSignIn() {
        client.get().uri("/shop/products").exchange().expectStatus().isOk();
        client.get().uri(UC + "/user-addresses").exchange().expectStatus().isUnauthorized();
        as("admin").get().uri(CONSOLE + "/product-categories").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$").isArray();
        as("alice").get().uri(CONSOLE + "/product-categories").exchange()
            .expectStatus().isForbidden();
    }
}
