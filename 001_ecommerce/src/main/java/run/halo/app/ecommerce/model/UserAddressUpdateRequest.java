/*
 * Carries the fields for updating an address. Unlike creation, it requires the province, city and
 * district codes. It sets no length limits on region, street or postal fields, while name lengths
 * stay capped.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record UserAddressUpdateRequest(
        @Size(max = 50) String firstName,
        @Size(max = 50) String lastName,
        @Size(max = 100) String contactName,
        @NotBlank String contactPhone,
        @NotBlank String province,
        @NotBlank String provinceCode,
        @NotBlank String city,
        @NotBlank String cityCode,
        @NotBlank String district,
        @NotBlank String districtCode,
        @NotBlank String streetAddress,
        @NotBlank String postalCode,
        Boolean isDefault
) { }
