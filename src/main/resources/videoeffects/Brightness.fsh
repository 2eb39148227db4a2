//#param(type=float, name=brightness, default=1.0, min=0.1, max=2.0)
uniform float brightness;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    return vec4(clamp(color.rgb * brightness, 0.0, 1.0), color.a);
}
