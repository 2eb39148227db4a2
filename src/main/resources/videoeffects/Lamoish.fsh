vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    // warm, faded colours with a soft vignette
    vec3 c = color.rgb * vec3(1.08, 1.0, 0.85) + vec3(0.04, 0.02, 0.0);
    c = mix(vec3(dot(c, vec3(0.299, 0.587, 0.114))), c, 0.8);
    vec2 d = texCoord - 0.5;
    c *= 1.0 - dot(d, d) * 0.8;
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
