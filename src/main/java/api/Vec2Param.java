package api;

public interface Vec2Param extends ShaderParam {
}
