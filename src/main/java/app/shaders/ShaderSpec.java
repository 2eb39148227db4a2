package app.shaders;

/**
 * A transition shader: a GLSL function {@code vec4 transition(vec2 uv)} mixing getFromColor(uv) and
 * getToColor(uv) by progress (0..1), given the output's ratio.
 */
public class ShaderSpec {
    private final String name;
    private final String body;

    public ShaderSpec(String name, String body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    /** The function under the name {@code function}; sampleTexture(uv) in the body samples {@code sampler}. */
    public String buildSource(String sampler, String function) {
        return body.replace("sampleTexture(", sampler + "(").replace("transition(", function + "(");
    }
}
