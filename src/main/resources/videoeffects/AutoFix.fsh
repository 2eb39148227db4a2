//#param(type=float, name=autoFixStrength, default=0.5, min=0.0, max=1.0)
uniform float autoFixStrength;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    // lift the shadows and compress the highlights around mid grey
    float target = smoothstep(0.0, 1.0, luma);
    vec3 fixedColor = color.rgb * (target / max(luma, 0.001));
    return vec4(mix(color.rgb, clamp(fixedColor, 0.0, 1.0), autoFixStrength), color.a);
}
