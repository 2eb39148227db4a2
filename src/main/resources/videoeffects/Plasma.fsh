// Moving plasma colours blended over the picture
vec4 mainImage(vec2 uv) {
    vec3 color = texture(iChannel0, uv).rgb;
    vec2 p = uv * 6.0;
    float v = sin(p.x + iTime) + sin(p.y + iTime * 0.7) + sin(p.x + p.y + iTime * 0.5) + sin(length(p - 3.0) - iTime);
    vec3 plasma = 0.5 + 0.5 * vec3(sin(v), sin(v + 2.094), sin(v + 4.188));
    return vec4(mix(color, plasma * color * 1.5, 0.5), 1.0);
}
