//#param(type=float, name=sharpness, default=0.5, min=0.0, max=1.0)
uniform float sharpness;
vec4 mainImage(vec2 texCoord) {
    vec2 texel = 1.0 / resolution;
    vec4 color = sampleTexture(texCoord);
    vec4 blur = (sampleTexture(texCoord + vec2(texel.x, 0.0)) + sampleTexture(texCoord - vec2(texel.x, 0.0))
               + sampleTexture(texCoord + vec2(0.0, texel.y)) + sampleTexture(texCoord - vec2(0.0, texel.y))) * 0.25;
    return vec4(clamp(color.rgb + (color.rgb - blur.rgb) * sharpness * 4.0, 0.0, 1.0), color.a);
}
