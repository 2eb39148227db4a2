vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    vec3 desaturated = mix(vec3(luma), color.rgb, 0.3);
    vec2 d = texCoord - 0.5;
    float vignette = 1.0 - dot(d, d) * 1.2;
    return vec4(clamp((desaturated - 0.5) * 1.2 + 0.5, 0.0, 1.0) * vignette, color.a);
}
