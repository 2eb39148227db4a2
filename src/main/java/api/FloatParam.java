package api;

public interface FloatParam extends ShaderParam {
}
