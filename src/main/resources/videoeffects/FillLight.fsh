//#param(type=float, name=fillLight, default=0.5, min=0.0, max=1.0)
uniform float fillLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    // brighten the shadows, leave the highlights
    vec3 lifted = 1.0 - pow(1.0 - color.rgb, vec3(1.0 + fillLight * 2.0));
    return vec4(lifted, color.a);
}
