/*
 * Registers a writing and a reading converter with Spring Data R2DBC so that properties of the
 * listed types go to and from the database as JSON strings. Both converters use the injected
 * Jackson ObjectMapper and the same type set. A value written by one can therefore be read back by
 * the other, and a type added to the set gains both directions at once.
 */
package run.halo.app.ecommerce.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.r2dbc.spi.ConnectionFactory;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;
import org.springframework.data.r2dbc.config.EnableR2dbcAuditing;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.DialectResolver;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;

/**
 * Stores the entities' nested objects and lists as JSON text, and fills createdAt and updatedAt.
 */
@Configuration(proxyBeanMethods = false)
@EnableR2dbcAuditing
class R2dbcConfig {

    /**
     * List.class matches every List property, so Product.specDefinition and
     * ProductVariant.specValues are stored as JSON text. The address, snapshot and config classes
     * are each stored whole as one JSON string.
     */
    private static final Set<Class<?>> JSON_TYPES = Set.of(List.class,
        Order.OrderShippingAddress.class, OrderItem.ProductVariantSnapshot.class,
        PaymentMethodConfig.class);

    @Bean
    R2dbcCustomConversions r2dbcCustomConversions(ConnectionFactory connectionFactory,
        ObjectMapper objectMapper) {
        // The dialect is resolved from the connection factory so that the store's own simple types
        // and conversions stay registered beside the JSON ones.
        return R2dbcCustomConversions.of(DialectResolver.getDialect(connectionFactory),
            List.of(new JsonWritingConverter(objectMapper), new JsonReadingConverter(objectMapper)));
    }

    @WritingConverter
    record JsonWritingConverter(ObjectMapper objectMapper) implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return JSON_TYPES.stream()
                .map(type -> new ConvertiblePair(type, String.class))
                .collect(Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            try {
                return objectMapper.writeValueAsString(source);
            } catch (JsonProcessingException e) {
                // A serialization failure is rethrown unchecked as IllegalArgumentException, with
                // the Jackson exception as its cause.
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Reads into the property's full generic type, so a List column comes back with its
     * element type.
     */
    @ReadingConverter
    record JsonReadingConverter(ObjectMapper objectMapper) implements GenericConverter {

        @Override
        public Set<ConvertiblePair> getConvertibleTypes() {
            return JSON_TYPES.stream()
                .map(type -> new ConvertiblePair(String.class, type))
                .collect(Collectors.toSet());
        }

        @Override
        public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
            try {
                // Take a column holding one object with name Color and values Red, mapped to a
                // List<Product.SpecDefinition> property: it comes back as a list with one
                // SpecDefinition record, not a list of plain maps.
                return objectMapper.readValue((String) source,
                    objectMapper.constructType(targetType.getResolvableType().getType()));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
