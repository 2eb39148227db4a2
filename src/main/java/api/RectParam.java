package api;

public interface RectParam extends ShaderParam {
}
