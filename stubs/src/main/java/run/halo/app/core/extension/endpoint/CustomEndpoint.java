package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.extension.GroupVersion;

/**
 * Stand-in for the host's endpoint contract: the host mounts {@link #endpoint()} under
 * /apis/{group}/{version} of {@link #groupVersion()}.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    GroupVersion groupVersion();
}
