// Pencil lines on ruled notebook paper
vec4 mainImage(vec2 uv) {
    vec2 px = 1.0 / iResolution.xy;
    float c = dot(texture(iChannel0, uv).rgb, vec3(0.299, 0.587, 0.114));
    float gx = dot(texture(iChannel0, uv + vec2(px.x, 0.0)).rgb - texture(iChannel0, uv - vec2(px.x, 0.0)).rgb, vec3(0.333));
    float gy = dot(texture(iChannel0, uv + vec2(0.0, px.y)).rgb - texture(iChannel0, uv - vec2(0.0, px.y)).rgb, vec3(0.333));
    float pencil = 1.0 - smoothstep(0.05, 0.25, length(vec2(gx, gy))) * 0.8 - (1.0 - c) * 0.2;
    float line = smoothstep(0.9, 1.0, fract(uv.y * iResolution.y / 24.0));
    vec3 paper = mix(vec3(0.98, 0.97, 0.93), vec3(0.6, 0.75, 0.95), line * 0.5);
    return vec4(paper * pencil, 1.0);
}
