// A flare moving slowly across the picture
vec4 mainImage(vec2 uv) {
    vec3 color = texture(iChannel0, uv).rgb;
    vec2 aspect = vec2(iResolution.x / iResolution.y, 1.0);
    vec2 sun = vec2(0.3 + 0.2 * sin(iTime * 0.3), 0.7 + 0.1 * cos(iTime * 0.2));
    vec2 d = (uv - sun) * aspect;
    float glow = 0.05 / (length(d) + 0.05);
    float ring = smoothstep(0.02, 0.0, abs(length((uv - (1.0 - sun)) * aspect) - 0.08)) * 0.4;
    vec3 flare = vec3(1.0, 0.85, 0.6) * glow * 0.6 + vec3(0.5, 0.7, 1.0) * ring;
    return vec4(clamp(color + flare, 0.0, 1.0), 1.0);
}
