/*
 * Carries the fields a client submits to create an address. Bean Validation requires non-blank
 * phone, province, city, district, street and postal code, and caps lengths. Names, region codes
 * and the boxed isDefault may be null.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record UserAddressCreateRequest(
        @Size(max = 50) String firstName,
        @Size(max = 50) String lastName,
        @Size(max = 100) String contactName,
        @NotBlank String contactPhone,
        @NotBlank @Size(max = 50) String province,
        @Size(max = 12) String provinceCode,
        @NotBlank @Size(max = 50) String city,
        @Size(max = 12) String cityCode,
        @NotBlank @Size(max = 50) String district,
        @Size(max = 12) String districtCode,
        @NotBlank @Size(max = 255) String streetAddress,
        @NotBlank @Size(max = 20) String postalCode,
        Boolean isDefault
) { }
