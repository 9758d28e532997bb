/*
 * Drives the console catalog API as an administrator and the public shop pages anonymously.
 * Categories are built into a three-level chain and read back both as a flat list and as a tree.
 * Products are created with variants, images and content, then replaced and deleted, and checked
 * against the rules on variant ids, product types, paging and publish status. The shop tests read
 * rendered HTML as a string, so they assert on visible text, links and form field names rather
 * than JSON.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

import java.util.List;

import org.junit.jupiter.api.Test;

class CatalogTest extends ShopTestSupport {

    /**
     * Category creation answers 200, not 201, and the helper returns only the new id.
     */
    private long createCategory(String body) {
        return json(as("admin").post().uri(CONSOLE + "/product-categories")
            .contentType(APPLICATION_JSON).bodyValue(body)
            .exchange().expectStatus().isOk()).get("id").asLong();
    }

    @Test
    void managesCategoriesAsListAndTree() {
        var parent = createCategory("{\"name\":\"Clothes\",\"sortOrder\":1}");
        var child = createCategory("{\"name\":\"Shirts\",\"parentId\":" + parent + "}");
        var grandchild = createCategory("{\"name\":\"Polos\",\"parentId\":" + child + "}");
        var admin = as("admin");
        // The update sends parentId again alongside the new name, and the reads after it confirm
        // both were kept.
        admin.put().uri(CONSOLE + "/product-categories/" + child).contentType(APPLICATION_JSON)
            .bodyValue("{\"name\":\"T-shirts\",\"parentId\":" + parent + "}")
            .exchange().expectStatus().isOk();
        admin.get().uri(CONSOLE + "/product-categories/" + child).exchange()
            .expectBody().jsonPath("$.name").isEqualTo("T-shirts")
            .jsonPath("$.parentId").isEqualTo(parent);
        // JsonPath returns small numbers as Integer, so the expected id is cast to int to match.
        admin.get().uri(CONSOLE + "/product-categories").exchange()
            .expectBody().jsonPath("$[?(@.id == " + grandchild + ")].parentId")
            .isEqualTo(List.of((int) child));

        var tree = json(admin.get().uri(CONSOLE + "/product-categories/tree").exchange()
            .expectStatus().isOk());
        // findParents collects every object holding an id field at any depth, so the parent is
        // found wherever it sits in the tree.
        var root = tree.findParents("id").stream()
            .filter(node -> node.get("id").asLong() == parent).findFirst().orElseThrow();
        assertThat(root.get("parentId").isNull()).isTrue();
        var nestedChild = root.get("children").get(0);
        assertThat(nestedChild.get("id").asLong()).isEqualTo(child);
        assertThat(nestedChild.get("children").get(0).get("id").asLong()).isEqualTo(grandchild);
        // Only roots appear at the top level, so every top-level node has a null parentId.
        for (var node : tree) {
            assertThat(node.get("parentId").isNull()).isTrue();
        }

        // Deleting the leaf answers 204, and a later read of it gives 404.
        admin.delete().uri(CONSOLE + "/product-categories/" + grandchild).exchange()
            .expectStatus().isNoContent();
        admin.get().uri(CONSOLE + "/product-categories/" + grandchild).exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void categoryNeedsNameAndExistingParent() {
        var admin = as("admin");
        // A blank name and a parentId that matches no category are both rejected with 400.
        admin.post().uri(CONSOLE + "/product-categories").contentType(APPLICATION_JSON)
            .bodyValue("{\"name\":\" \"}").exchange().expectStatus().isBadRequest();
        admin.post().uri(CONSOLE + "/product-categories").contentType(APPLICATION_JSON)
            .bodyValue("{\"name\":\"Orphan\",\"parentId\":999999}").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void managesProductsWithVariantsImagesAndContent() {
        var category = createCategory("{\"name\":\"Mugs\"}");
        // The blank first image is dropped, so the cover becomes front.png. The price range comes
        // from the variants, 10.50 to 20.
        var product = createProduct("""
            {"title":"Mug","productType":"PHYSICAL","status":"PUBLISHED","categoryId":%d,
             "content":"<p>Holds tea</p>","images":["","front.png","back.png"],
             "specDefinition":[{"name":"Color","values":["Red","Blue"]}],
             "productVariants":[
               {"price":10.50,"originalPrice":12,"status":"PUBLISHED",
                "specValues":[{"name":"Color","value":"Red"}]},
               {"price":20,"originalPrice":25,"status":"PUBLISHED",
                "specValues":[{"name":"Color","value":"Blue"}]}]}""".formatted(category));
        long id = product.get("id").asLong();
        assertThat(product.get("coverImageUrl").asText()).isEqualTo("front.png");
        assertThat(product.get("minPrice").decimalValue()).isEqualByComparingTo("10.50");
        assertThat(product.get("maxPrice").decimalValue()).isEqualByComparingTo("20");

        var admin = as("admin");
        admin.get().uri(CONSOLE + "/ecommerce/products/" + id).exchange()
            .expectBody().jsonPath("$.images").isEqualTo(List.of("front.png", "back.png"))
            .jsonPath("$.content").isEqualTo("<p>Holds tea</p>")
            .jsonPath("$.specDefinition[0].values[1]").isEqualTo("Blue")
            .jsonPath("$.productVariants[1].specValues[0].value").isEqualTo("Blue");
        // Pages start at 1 here (page=0 is rejected further down), so page 1 with size 1 is the
        // first single-item page.
        admin.get().uri(CONSOLE + "/ecommerce/products?page=1&size=1").exchange()
            .expectBody().jsonPath("$.content.length()").isEqualTo(1)
            .jsonPath("$.size").isEqualTo(1);

        long kept = variantId(product, 1);
        // The update is a full replacement. Only the listed variant id survives and the price
        // range narrows to 20. Images and content left out of the body come back empty and null.
        var updated = json(admin.put().uri(CONSOLE + "/ecommerce/products/" + id)
            .contentType(APPLICATION_JSON).bodyValue("""
                {"title":"Mug","productType":"PHYSICAL","status":"PUBLISHED",
                 "productVariants":[{"id":%d,"price":20,"originalPrice":25,"status":"PUBLISHED"}]}"""
                .formatted(kept))
            .exchange().expectStatus().isOk());
        assertThat(updated.get("productVariants")).hasSize(1);
        assertThat(updated.get("productVariants").get(0).get("id").asLong()).isEqualTo(kept);
        assertThat(updated.get("minPrice").decimalValue()).isEqualByComparingTo("20");
        assertThat(updated.get("images")).isEmpty();
        assertThat(updated.get("content").isNull()).isTrue();

        admin.delete().uri(CONSOLE + "/ecommerce/products/" + id).exchange()
            .expectStatus().isNoContent();
        admin.get().uri(CONSOLE + "/ecommerce/products/" + id).exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void variantIdsMustBeThisProductsAndUnique() {
        // As used here, createProduct with a single price gives a one-variant product titled
        // Product. That lets the final read prove the rejected updates changed nothing.
        var product = createProduct(0, "5");
        var other = createProduct(0, "6");
        long id = product.get("id").asLong();
        var body = """
            {"title":"P","productType":"PHYSICAL","status":"PUBLISHED",
             "productVariants":[{"id":%d,"price":5},{"id":%d,"price":5}]}""";
        var admin = as("admin");
        // Borrowing another product's variant id and repeating this product's own id are both
        // refused with 400.
        admin.put().uri(CONSOLE + "/ecommerce/products/" + id).contentType(APPLICATION_JSON)
            .bodyValue(body.formatted(variantId(product, 0), variantId(other, 0)))
            .exchange().expectStatus().isBadRequest();
        admin.put().uri(CONSOLE + "/ecommerce/products/" + id).contentType(APPLICATION_JSON)
            .bodyValue(body.formatted(variantId(product, 0), variantId(product, 0)))
            .exchange().expectStatus().isBadRequest();
        admin.get().uri(CONSOLE + "/ecommerce/products/" + id).exchange()
            .expectBody().jsonPath("$.productVariants.length()").isEqualTo(1)
            .jsonPath("$.title").isEqualTo("Product");
    }

    @Test
    void rejectsInvalidRequestsAndPages() {
        var admin = as("admin");
        // Each body breaks one rule: a blank title, an ftp external link, an external product with
        // variants, and a variant without a price.
        for (var body : new String[] {
            "{\"title\":\" \",\"productType\":\"PHYSICAL\",\"status\":\"DRAFT\"}",
            "{\"title\":\"E\",\"productType\":\"EXTERNAL\",\"status\":\"DRAFT\","
                + "\"externalLinkUrl\":\"ftp://shop\"}",
            "{\"title\":\"E\",\"productType\":\"EXTERNAL\",\"status\":\"DRAFT\","
                + "\"externalLinkUrl\":\"https://shop\",\"productVariants\":[{\"price\":1}]}",
            "{\"title\":\"V\",\"productType\":\"PHYSICAL\",\"status\":\"DRAFT\","
                + "\"productVariants\":[{\"stock\":1}]}"}) {
            admin.post().uri(CONSOLE + "/ecommerce/products").contentType(APPLICATION_JSON)
                .bodyValue(body).exchange().expectStatus().isBadRequest();
        }
        // An external product with an https link and no variants is accepted and keeps its link.
        var external = createProduct("""
            {"title":"E","productType":"EXTERNAL","status":"DRAFT",
             "externalLinkUrl":"https://elsewhere.example/e","productVariants":[]}""");
        assertThat(external.get("externalLinkUrl").asText()).isEqualTo("https://elsewhere.example/e");
        // A physical product drops any externalLinkUrl it is given.
        var physical = createProduct("""
            {"title":"P","productType":"PHYSICAL","status":"DRAFT",
             "externalLinkUrl":"https://elsewhere.example/p"}""");
        assertThat(physical.get("externalLinkUrl").isNull()).isTrue();

        // Paging is checked on both the console and the shop list. Page 0 and a non-numeric size
        // give 400, and an oversized size is capped at 100.
        admin.get().uri(CONSOLE + "/ecommerce/products?page=0").exchange()
            .expectStatus().isBadRequest();
        admin.get().uri(CONSOLE + "/ecommerce/products?size=x").exchange()
            .expectStatus().isBadRequest();
        admin.get().uri(CONSOLE + "/ecommerce/products?size=1000").exchange()
            .expectBody().jsonPath("$.size").isEqualTo(100);
        client.get().uri("/shop/products?page=0").exchange().expectStatus().isBadRequest();
    }

    @Test
    void shopShowsPublishedProductsOnly() {
        // Only the published variant should reach the shop page, so its price 30.00 shows and the
        // draft variant's 31.00 does not.
        var published = createProduct("""
            {"title":"Shown Lamp","productType":"PHYSICAL","status":"PUBLISHED",
             "content":"<p>Bright</p>","images":["lamp.png"],
             "productVariants":[{"price":30,"status":"PUBLISHED","skuCode":"LAMP-ON"},
                                {"price":31,"status":"DRAFT","skuCode":"LAMP-OFF"}]}""");
        var draft = createProduct("""
            {"title":"Hidden Lamp","productType":"PHYSICAL","status":"DRAFT"}""");

        var list = client.get().uri("/shop/products?size=100").exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        // published.get("id") is a JsonNode, and string concatenation renders it as the numeric
        // id, giving the product link path.
        assertThat(list).contains("Shown Lamp", "/shop/product/" + published.get("id"))
            .doesNotContain("Hidden Lamp");

        var page = client.get().uri("/shop/product/" + published.get("id")).exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        // The page carries a form posting to checkout prepare, whose first item field holds the
        // published variant's id.
        assertThat(page).contains("Shown Lamp", "lamp.png", "<p>Bright</p>", "30.00",
                "action=\"/shop/checkout/prepare\"",
                "name=\"items[0].productVariantId\" value=\"" + variantId(published, 0) + "\"")
            .doesNotContain("31.00");
        // A draft product is not found in the shop, even though the console can read it.
        client.get().uri("/shop/product/" + draft.get("id")).exchange()
            .expectStatus().isNotFound();
    }
}
