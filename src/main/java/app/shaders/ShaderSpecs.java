package app.shaders;

import java.util.HashMap;
import java.util.Map;

/** The transitions by name. */
public final class ShaderSpecs {
    private static final Map<String, ShaderSpec> specs = new HashMap<>();

    static {
        add(new ShaderSpec("FadeTransition",
                "vec4 transition(vec2 uv) {\n"
                        + "  return mix(getFromColor(uv), getToColor(uv), progress);\n"
                        + "}\n"));
    }

    private ShaderSpecs() {
    }

    private static void add(ShaderSpec spec) {
        specs.put(spec.getName(), spec);
    }

    /** The transition of the name, null if there's none. */
    public static ShaderSpec find(String name) {
        return specs.get(name);
    }
}
