package api;

public interface ColorParam extends ShaderParam {
}
