// Black and white sketch from the edges of the picture
vec4 mainImage(vec2 uv) {
    vec2 px = 1.0 / iResolution.xy;
    float tl = dot(texture(iChannel0, uv + vec2(-px.x, -px.y)).rgb, vec3(0.333));
    float tr = dot(texture(iChannel0, uv + vec2(px.x, -px.y)).rgb, vec3(0.333));
    float bl = dot(texture(iChannel0, uv + vec2(-px.x, px.y)).rgb, vec3(0.333));
    float br = dot(texture(iChannel0, uv + vec2(px.x, px.y)).rgb, vec3(0.333));
    float edge = length(vec2(tr + br - tl - bl, bl + br - tl - tr));
    return vec4(vec3(1.0 - smoothstep(0.05, 0.4, edge)), 1.0);
}
