/*
 * Runs a local host for the plug-in: the routes of all CustomEndpoint beans are chained into one
 * RouterFunction, and console-group paths need the ADMIN role, uc-group paths any signed-in user,
 * and other paths none.
 */
package run.halo.app;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.core.userdetails.UserDetailsResourceFactoryBean;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.authentication.HttpBasicServerAuthenticationEntryPoint;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

/**
 * Stand-in for the content-management host that loads the plug-in: it scans the plug-in's
 * package, mounts every {@link CustomEndpoint} under /apis/{group}/{version}, and signs users in
 * from users.properties. The shop pages and the database come from the plug-in itself.
 */
@SpringBootApplication
public class HostApplication {

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }

    @Bean
    RouterFunction<ServerResponse> customEndpoints(List<CustomEndpoint> endpoints) {
        // With no CustomEndpoint beans the reduce is empty, so orElseThrow stops startup.
        return endpoints.stream()
            .map(endpoint -> RouterFunctions.nest(RequestPredicates.path(
                "/apis/" + endpoint.groupVersion().group() + "/"
                    + endpoint.groupVersion().version()), endpoint.endpoint()))
            .reduce(RouterFunction::and)
            .orElseThrow();
    }

    /**
     * The one Validator the plug-in gets. validateObject reads fields directly, so errors on
     * nested record components such as userAddress.city can be reported.
     */
    @Bean
    LocalValidatorFactoryBean validator() {
        return new LocalValidatorFactoryBean() {
            @Override
            public Errors validateObject(Object target) {
                var errors = new DirectFieldBindingResult(target, "target");
                validate(target, errors);
                return errors;
            }
        };
    }

    @Bean
    MapReactiveUserDetailsService userDetailsService() throws Exception {
        return new MapReactiveUserDetailsService(
            UserDetailsResourceFactoryBean.fromResourceLocation("classpath:users.properties")
                .getObject());
    }

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        return http
            .csrf(ServerHttpSecurity.CsrfSpec::disable)
            .formLogin(form -> { })
            .httpBasic(basic -> { })
            .exceptionHandling(handling -> handling
                .authenticationEntryPoint(new HttpBasicServerAuthenticationEntryPoint()))
            .authorizeExchange(exchanges -> exchanges
                .pathMatchers("/apis/console.api.ecommerce.halo.run/**").hasRole("ADMIN")
                .pathMatchers("/apis/uc.api.ecommerce.halo.run/**").authenticated()
                .anyExchange().permitAll())
            .build();
    }
}
