package run.halo.shiki;

import java.util.List;
import lombok.Data;

/**
 * Lombok generates the accessors; only enabled has a default, other fields stay null until set.
 */
@Data
public class ShikiBasicConfig {

    /**
     * Whether Shiki rendering is enabled.
     */
    private boolean enabled = true;

    /**
     * Extra URL path patterns for code rendering.
     */
    private List<String> extraPathPatterns;

    /**
     * Shiki variant.
     */
    private String variant;

    /**
     * Shiki light theme.
     */
    private String lightTheme;

    /**
     * Shiki dark theme.
     */
    private String darkTheme;
}
