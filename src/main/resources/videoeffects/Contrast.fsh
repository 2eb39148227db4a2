//#param(type=float, name=contrast, default=1.0, min=0.1, max=2.0)
uniform float contrast;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    return vec4(clamp((color.rgb - 0.5) * contrast + 0.5, 0.0, 1.0), color.a);
}
