// Mirror: the left half reflected onto the right half
vec4 mainImage(vec2 uv) {
    vec2 mirrored = vec2(uv.x < 0.5 ? uv.x : 1.0 - uv.x, uv.y);
    return vec4(texture(iChannel0, mirrored).rgb, 1.0);
}
