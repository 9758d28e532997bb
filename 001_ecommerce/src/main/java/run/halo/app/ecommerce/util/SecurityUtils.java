/*
 * Reads the current request's authentication from the reactive security context and exposes either
 * its name or whether one is present. Both public methods share the filter in authentication(), so
 * they agree on who counts as signed in.
 */
package run.halo.app.ecommerce.util;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

/**
 * The signed-in user of the current request; an anonymous caller counts as not signed in.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Empty for an anonymous caller.
     */
    public static Mono<String> currentUsername() {
        return authentication().map(Authentication::getName);
    }

    public static Mono<Boolean> isAuthenticated() {
        // hasElement emits false, rather than completing empty, when there is no context or no
        // qualifying authentication.
        return authentication().hasElement();
    }

    private static Mono<Authentication> authentication() {
        // Anonymous tokens are dropped explicitly because they can report isAuthenticated as true.
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(authentication -> authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken));
    }
}
