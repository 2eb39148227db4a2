// Cartoon: flat posterized colours with dark edges
vec4 mainImage(vec2 uv) {
    vec2 px = 1.0 / iResolution.xy;
    vec3 color = texture(iChannel0, uv).rgb;
    float l = dot(texture(iChannel0, uv - vec2(px.x, 0.0)).rgb, vec3(0.333));
    float r = dot(texture(iChannel0, uv + vec2(px.x, 0.0)).rgb, vec3(0.333));
    float u = dot(texture(iChannel0, uv - vec2(0.0, px.y)).rgb, vec3(0.333));
    float d = dot(texture(iChannel0, uv + vec2(0.0, px.y)).rgb, vec3(0.333));
    float edge = length(vec2(r - l, d - u));
    vec3 flatColor = floor(color * 6.0 + 0.5) / 6.0;
    return vec4(flatColor * (1.0 - smoothstep(0.15, 0.3, edge)), 1.0);
}
