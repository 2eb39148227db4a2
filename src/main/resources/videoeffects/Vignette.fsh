//#param(type=float, name=vignette, default=0.5, min=0.0, max=1.0)
uniform float vignette;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    vec2 d = (texCoord - 0.5) * vec2(ratio, 1.0);
    float fade = smoothstep(0.8, 0.8 - vignette * 0.6 - 0.01, length(d));
    return vec4(color.rgb * fade, color.a);
}
