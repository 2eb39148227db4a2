// Snow flakes falling over the picture
float mainImageHash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}
vec4 mainImage(vec2 uv) {
    vec3 color = texture(iChannel0, uv).rgb;
    float snow = 0.0;
    for (int i = 0; i < 3; i++) {
        float scale = 10.0 + float(i) * 8.0;
        vec2 p = (uv + vec2(sin(iTime * 0.5 + float(i)) * 0.05, iTime * (0.1 + float(i) * 0.05))) * scale;
        vec2 cell = floor(p);
        vec2 flake = vec2(mainImageHash(cell), mainImageHash(cell + 1.7));
        snow += smoothstep(0.08, 0.0, length(fract(p) - flake)) * step(0.5, mainImageHash(cell + 3.1));
    }
    return vec4(clamp(color + vec3(snow), 0.0, 1.0), 1.0);
}
