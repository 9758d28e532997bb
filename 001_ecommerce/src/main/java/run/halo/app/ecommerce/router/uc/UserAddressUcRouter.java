/*
 * Manages the signed-in customer's saved delivery addresses with list, get, create, update and
 * delete, using UserAddressRepository directly. Each handler first resolves the caller's customer
 * id, and any lookup by id keeps only addresses owned by that customer. A missing address and
 * someone else's address therefore both answer 404. Create and update validate the body by hand,
 * fill in name defaults and, when isDefault is true, clear the flag on the customer's other
 * default addresses before saving. A path id is parsed synchronously, so a bad id fails before any
 * customer or repository work.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressCreateRequest;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpdateRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class UserAddressUcRouter implements CustomEndpoint {

    /**
     * Groups every address operation under one heading in the generated API docs.
     */
    private static final String TAG = "EcommerceUserAddressUc";

    /**
     * All reads and writes go straight through this repository; there is no service layer in
     * between.
     */
    private final UserAddressRepository userAddressRepository;
    private final CustomerService customerService;

    @Override
    public GroupVersion groupVersion() {
        // Same group/version as OrderUcRouter, so address and order routes share one API prefix.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/user-addresses", this::listUserAddresses, builder -> builder
                .operationId("listEcommerceUserAddresses")
                .description("List addresses of the authenticated user.")
                .tag(TAG)
                .response(responseBuilder()
                    .implementationArray(UserAddressResponse.class)
                )
            )
            .GET("/user-addresses/{id}", this::getUserAddress, builder -> builder
                .operationId("getEcommerceUserAddress")
                .description("Get a user address by id.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class)
                )
                .response(responseBuilder()
                    .implementation(UserAddressResponse.class)
                )
            )
            .POST("/user-addresses", this::createUserAddress, builder -> builder
                .operationId("createEcommerceUserAddress")
                .description("Create a user address for the authenticated user.")
                .tag(TAG)
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder()
                            .implementation(UserAddressCreateRequest.class)
                        )
                    )
                )
                .response(responseBuilder()
                    .implementation(UserAddressResponse.class)
                )
            )
            .PUT("/user-addresses/{id}", this::updateUserAddress, builder -> builder
                .operationId("updateEcommerceUserAddress")
                .description("Update a user address.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class)
                )
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder()
                            .implementation(UserAddressUpdateRequest.class)
                        )
                    )
                )
                .response(responseBuilder()
                    .implementation(UserAddressResponse.class)
                )
            )
            .DELETE("/user-addresses/{id}", this::deleteUserAddress, builder -> builder
                .operationId("deleteEcommerceUserAddress")
                .description("Delete a user address by id.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class)
                )
                .response(responseBuilder()
                    .implementation(Void.class)
                )
            )
            .build();
    }

    /**
     * Spring Data's derived query name orders results by updatedAt, newest first. Each entity is
     * mapped to a response and streamed as the JSON body.
     */
    private Mono<ServerResponse> listUserAddresses(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> {
                var body = userAddressRepository.findAllByCustomerIdOrderByUpdatedAtDesc(customerId)
                    .map(UserAddressResponse::toResponse);
                return ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(body, UserAddressResponse.class);
            });
    }

    /**
     * parseId runs when the handler is invoked, outside the reactive chain, so "abc" is rejected
     * with 400 before the customer is looked up. The ownership filter turns another customer's
     * address into the same 404 as a missing one.
     */
    private Mono<ServerResponse> getUserAddress(ServerRequest request) {
        long id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> userAddressRepository.findById(id)
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                    HttpStatus.NOT_FOUND,
                    "User address not found"
                )))
                .map(UserAddressResponse::toResponse)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    /**
     * A successful create answers 201 Created with the saved address. An absent body is rejected
     * with 400 before createUserAddress runs.
     */
    private Mono<ServerResponse> createUserAddress(ServerRequest request) {
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(UserAddressCreateRequest.class)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Request body is required"
                )))
                .flatMap(body -> createUserAddress(customerId, body))
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    /**
     * The validation throws synchronously, but this method is called inside a flatMap. Reactor
     * turns the thrown ResponseStatusException into an error signal, and no entity is built or
     * saved.
     */
    private Mono<UserAddressResponse> createUserAddress(Long customerId,
        UserAddressCreateRequest requestModel) {
        validateCreateRequest(requestModel);

        // Validation has already ensured that firstName or contactName has text. A null, empty or
        // whitespace-only firstName is therefore replaced by contactName.
        var firstName = requestModel.firstName();
        if (!StringUtils.hasText(firstName)) {
            firstName = requestModel.contactName();
        }
        // A missing or blank lastName is stored as an empty string rather than null.
        var lastName = requestModel.lastName();
        if (!StringUtils.hasText(lastName)) {
            lastName = "";
        }

        var entity = UserAddress.builder()
            .customerId(customerId)
            .firstName(firstName)
            .lastName(lastName)
            .contactPhone(requestModel.contactPhone())
            .province(requestModel.province())
            .provinceCode(requestModel.provinceCode())
            .city(requestModel.city())
            .cityCode(requestModel.cityCode())
            .district(requestModel.district())
            .districtCode(requestModel.districtCode())
            .streetAddress(requestModel.streetAddress())
            .postalCode(requestModel.postalCode())
            .isDefault(Boolean.TRUE.equals(requestModel.isDefault()))
            .build();

        // excludeId is null because the new entity has no id yet, so every existing default
        // address of this customer is cleared.
        Mono<Void> resetMono = entity.isDefault()
            ? unsetDefaultAddress(customerId,
            null)
            : Mono.empty();
        // then subscribes to the save only after all resets have completed. A failed reset
        // therefore prevents the new address from being saved.
        return resetMono
            .then(userAddressRepository.save(entity))
            .map(UserAddressResponse::toResponse);
    }

    /**
     * Same flow as create, but the path id is parsed first and success answers 200 OK instead of
     * 201.
     */
    private Mono<ServerResponse> updateUserAddress(ServerRequest request) {
        long id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> request.bodyToMono(UserAddressUpdateRequest.class)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Request body is required"
                )))
                .flatMap(body -> updateUserAddress(id, customerId, body))
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response))
            );
    }

    /**
     * The body is validated before the address is looked up. An invalid body therefore gets 400
     * even when the id belongs to another customer or does not exist.
     */
    private Mono<UserAddressResponse> updateUserAddress(long id, Long customerId,
        UserAddressUpdateRequest requestModel) {
        validateUpdateRequest(requestModel);
        return userAddressRepository.findById(id)
            .filter(address -> customerId.equals(address.getCustomerId()))
            .switchIfEmpty(Mono.error(new ResponseStatusException(
                HttpStatus.NOT_FOUND,
                "User address not found"
            )))
            .flatMap(existing -> {
                var firstName = requestModel.firstName();
                if (!StringUtils.hasText(firstName)) {
                    firstName = requestModel.contactName();
                }
                var lastName = requestModel.lastName();
                if (!StringUtils.hasText(lastName)) {
                    lastName = "";
                }

                // The update replaces the whole address rather than merging. Any field omitted
                // from the request, such as provinceCode or postalCode, is overwritten with null,
                // except the names, which fall back as in create.
                existing.setFirstName(firstName);
                existing.setLastName(lastName);
                existing.setContactPhone(requestModel.contactPhone());
                existing.setProvince(requestModel.province());
                existing.setProvinceCode(requestModel.provinceCode());
                existing.setCity(requestModel.city());
                existing.setCityCode(requestModel.cityCode());
                existing.setDistrict(requestModel.district());
                existing.setDistrictCode(requestModel.districtCode());
                existing.setStreetAddress(requestModel.streetAddress());
                existing.setPostalCode(requestModel.postalCode());
                // Passing false clears this address's default flag, and no other address is
                // promoted in its place.
                var defaultFlag = Boolean.TRUE.equals(requestModel.isDefault());
                existing.setDefault(defaultFlag);

                // The address being updated is excluded from the reset. Otherwise it would be
                // loaded with its old flag, set to false and saved, racing with the save of the
                // new value.
                Mono<Void> resetMono =
                    defaultFlag ? unsetDefaultAddress(existing.getCustomerId(), existing.getId())
                        : Mono.empty();
                return resetMono
                    .then(userAddressRepository.save(existing));
            })
            .map(UserAddressResponse::toResponse);
    }

    /**
     * Ownership is checked before deleting. The deleteById result is ignored by then, and success
     * answers 204 No Content.
     */
    private Mono<ServerResponse> deleteUserAddress(ServerRequest request) {
        long id = parseId(request);
        return currentCustomerId()
            .flatMap(customerId -> userAddressRepository.findById(id)
                .filter(address -> customerId.equals(address.getCustomerId()))
                .switchIfEmpty(Mono.error(new ResponseStatusException(
                    HttpStatus.NOT_FOUND,
                    "User address not found"
                )))
                .flatMap(existing -> userAddressRepository.deleteById(id))
                .then(ServerResponse.noContent().build())
            );
    }

    /**
     * Loads all of the customer's addresses and keeps those flagged default, except excludeId when
     * it is given. Each one is cleared and saved through flatMap, so the saves may run
     * concurrently. then() completes once every save has finished. Example: addresses 5 and 7 are
     * both default and 7 is updated with isDefault true; 5 is cleared and 7 is left to the
     * caller's own save.
     */
    private Mono<Void> unsetDefaultAddress(Long customerId, Long excludeId) {
        return userAddressRepository.findAllByCustomerId(customerId)
            .filter(address -> address.isDefault()
                && (excludeId == null || !address.getId().equals(excludeId)))
            .flatMap(address -> {
                address.setDefault(false);
                return userAddressRepository.save(address);
            })
            .then();
    }

    /**
     * Checks run in order, and the first failure throws. A body missing both phone and city
     * therefore reports only "contactPhone is required".
     */
    private void validateCreateRequest(UserAddressCreateRequest requestModel) {
        if (requestModel == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.firstName())
            && !StringUtils.hasText(requestModel.contactName())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Either firstName or contactName is required");
        }
        validateCommonFields(requestModel.contactPhone(),
            requestModel.province(),
            requestModel.city(),
            requestModel.streetAddress());
        // isDefault must be sent explicitly as true or false; null is refused rather than treated
        // as false.
        if (requestModel.isDefault() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "isDefault is required");
        }
    }

    /**
     * Applies exactly the same rules as validateCreateRequest, to the update body.
     */
    private void validateUpdateRequest(UserAddressUpdateRequest requestModel) {
        if (requestModel == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.firstName())
            && !StringUtils.hasText(requestModel.contactName())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Either firstName or contactName is required");
        }
        validateCommonFields(requestModel.contactPhone(),
            requestModel.province(),
            requestModel.city(),
            requestModel.streetAddress());
        if (requestModel.isDefault() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "isDefault is required");
        }
    }

    /**
     * StringUtils.hasText rejects null, empty and whitespace-only values alike, so "   " counts as
     * missing.
     */
    private void validateCommonFields(String contactPhone,
        String province,
        String city,
        String streetAddress) {
        if (!StringUtils.hasText(contactPhone)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "contactPhone is required");
        }
        if (!StringUtils.hasText(province)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "province is required");
        }
        if (!StringUtils.hasText(city)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "city is required");
        }
        if (!StringUtils.hasText(streetAddress)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "streetAddress is required");
        }
    }

    /**
     * Any text that Long.parseLong rejects becomes 400. That includes "abc" and an overflowing
     * value such as 9223372036854775808. A negative number such as "-1" parses and goes on to the
     * lookup.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                "Invalid user address id");
        }
    }

    /**
     * Same resolution as in OrderUcRouter: current username → ensureCustomerByUserId → customer
     * id. An empty username leaves the chain empty, so the handler's later steps never run.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
