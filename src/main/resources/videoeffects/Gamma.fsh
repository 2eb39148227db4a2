//#param(type=float, name=gammaValue, default=1.0, min=0.0, max=2.0)
uniform float gammaValue;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    return vec4(pow(color.rgb, vec3(1.0 / max(gammaValue, 0.05))), color.a);
}
