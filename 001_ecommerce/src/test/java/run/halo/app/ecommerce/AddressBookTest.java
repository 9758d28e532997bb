/*
 * Exercises the customer address book through the user-center API, acting as different signed-in
 * users. It covers creating, listing, updating and deleting addresses, keeping a single default,
 * hiding one customer's addresses from another, and rejecting incomplete bodies. The create and
 * list helpers fix the expected status, so each test reads only the JSON it checks.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class AddressBookTest extends ShopTestSupport {

    /**
     * The first placeholder is spliced in raw as a JSON value, so callers pass it already quoted.
     * The second placeholder is the street and the third is the default flag.
     */
    private static final String ADDRESS = """
        {"firstName":%s,"contactName":"Contact","contactPhone":"138","province":"P",
         "provinceCode":"11","city":"C","cityCode":"1101","district":"D","districtCode":"110101",
         "streetAddress":"%s","postalCode":"100000","isDefault":%s}""";

    private JsonNode create(String user, String street, boolean isDefault) {
        return json(as(user).post().uri(UC + "/user-addresses").contentType(APPLICATION_JSON)
            .bodyValue(ADDRESS.formatted("\"First\"", street, isDefault))
            .exchange().expectStatus().isCreated());
    }

    private JsonNode list(String user) {
        return json(as(user).get().uri(UC + "/user-addresses").exchange().expectStatus().isOk());
    }

    @Test
    void managesOwnAddressesWithOneDefault() {
        var first = create("alice", "First Street", true).get("id").asLong();
        // Creating a second default address must clear the flag on the first, so exactly one
        // address, the second, ends up default.
        var second = create("alice", "Second Street", true).get("id").asLong();

        var ids = new ArrayList<Long>();
        list("alice").forEach(address -> {
            ids.add(address.get("id").asLong());
            assertThat(address.get("isDefault").asBoolean())
                .isEqualTo(address.get("id").asLong() == second);
        });
        // The newer default is listed before the older address. containsSubsequence allows other
        // addresses to sit between them.
        assertThat(ids).containsSubsequence(second, first);

        var alice = as("alice");
        // The blank first name is replaced by the contact name and the last name comes back empty.
        // Making this address default moves the flag off the second one and puts this one first in
        // the list.
        alice.put().uri(UC + "/user-addresses/" + first).contentType(APPLICATION_JSON)
            .bodyValue(ADDRESS.formatted("\" \"", "Moved Street", true))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.streetAddress").isEqualTo("Moved Street")
            .jsonPath("$.firstName").isEqualTo("Contact")
            .jsonPath("$.lastName").isEqualTo("")
            .jsonPath("$.isDefault").isEqualTo(true);
        alice.get().uri(UC + "/user-addresses/" + second).exchange()
            .expectBody().jsonPath("$.isDefault").isEqualTo(false);
        assertThat(list("alice").get(0).get("id").asLong()).isEqualTo(first);

        // Deletion answers 204, and a later read of the same id gives 404.
        alice.delete().uri(UC + "/user-addresses/" + second).exchange().expectStatus().isNoContent();
        alice.get().uri(UC + "/user-addresses/" + second).exchange().expectStatus().isNotFound();
    }

    @Test
    void anotherCustomersAddressIsNotFound() {
        var id = create("alice", "Private Street", false).get("id").asLong();
        var bob = as("bob");
        // Another customer gets 404 rather than 403 for every operation on the address. The
        // owner's data stays unchanged afterwards.
        bob.get().uri(UC + "/user-addresses/" + id).exchange().expectStatus().isNotFound();
        bob.put().uri(UC + "/user-addresses/" + id).contentType(APPLICATION_JSON)
            .bodyValue(ADDRESS.formatted("\"Bob\"", "Taken Street", false))
            .exchange().expectStatus().isNotFound();
        bob.delete().uri(UC + "/user-addresses/" + id).exchange().expectStatus().isNotFound();
        for (var address : list("bob")) {
            assertThat(address.get("id").asLong()).isNotEqualTo(id);
        }
        as("alice").get().uri(UC + "/user-addresses/" + id).exchange()
            .expectBody().jsonPath("$.streetAddress").isEqualTo("Private Street");
    }

    @Test
    void rejectsIncompleteAddresses() {
        var alice = as("alice");
        // Each body leaves out one required field: contactPhone, then isDefault, then contactName.
        for (var body : new String[] {
            "{\"contactName\":\"A\",\"province\":\"P\",\"city\":\"C\",\"streetAddress\":\"S\","
                + "\"isDefault\":false}",
            "{\"contactName\":\"A\",\"contactPhone\":\"1\",\"province\":\"P\",\"city\":\"C\","
                + "\"streetAddress\":\"S\"}",
            "{\"contactPhone\":\"1\",\"province\":\"P\",\"city\":\"C\",\"streetAddress\":\"S\","
                + "\"isDefault\":false}"}) {
            alice.post().uri(UC + "/user-addresses").contentType(APPLICATION_JSON).bodyValue(body)
                .exchange().expectStatus().isBadRequest();
        }
        // A request with no body at all and a non-numeric id are both rejected as bad requests.
        alice.post().uri(UC + "/user-addresses").contentType(APPLICATION_JSON).exchange()
            .expectStatus().isBadRequest();
        alice.get().uri(UC + "/user-addresses/abc").exchange().expectStatus().isBadRequest();
    }
}
