package run.halo.app.extension;

/**
 * Stand-in for the host's API group and version, parsed from "group/version".
 */
public record GroupVersion(String group, String version) {

    public static GroupVersion parseAPIVersion(String apiVersion) {
        var slash = apiVersion.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Invalid API version: " + apiVersion);
        }
        return new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }
}
