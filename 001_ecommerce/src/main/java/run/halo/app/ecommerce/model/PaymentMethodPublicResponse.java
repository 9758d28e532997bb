/*
 * Presents a payment method to clients, built from the entity by the static from factories, with
 * an optional display name for its provider.
 */
package run.halo.app.ecommerce.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;

@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PaymentMethodPublicResponse {

    private Long id;

    private PaymentProvider provider;

    private String providerDisplayName;

    private PaymentScene scene;

    private String name;

    private Boolean enabled;

    /**
     * Copies id, provider, scene and name. Enabled is true only for Boolean.TRUE, so a null flag
     * becomes false. providerDisplayName is left null.
     */
    public static PaymentMethodPublicResponse from(PaymentMethod method) {
        return PaymentMethodPublicResponse.builder()
            .id(method.getId())
            .provider(method.getProvider())
            .scene(method.getScene())
            .name(method.getName())
            .enabled(Boolean.TRUE.equals(method.getIsEnabled()))
            .build();
    }

    /**
     * Builds through the one-argument form, then sets the display name the caller passes.
     */
    public static PaymentMethodPublicResponse from(PaymentMethod method, String providerDisplayName) {
        var response = from(method);
        response.setProviderDisplayName(providerDisplayName);
        return response;
    }
}
