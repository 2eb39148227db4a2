// Watercolour: blurred soft colours with a paper texture
float mainImageNoise(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
vec4 mainImage(vec2 uv) {
    vec2 px = 3.0 / iResolution.xy;
    vec3 sum = vec3(0.0);
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            sum += texture(iChannel0, uv + vec2(float(x), float(y)) * px).rgb;
        }
    }
    vec3 soft = floor(sum / 9.0 * 8.0 + 0.5) / 8.0;
    float paper = 0.93 + 0.07 * mainImageNoise(floor(uv * iResolution.xy / 2.0));
    return vec4(mix(soft, vec3(1.0), 0.12) * paper, 1.0);
}
