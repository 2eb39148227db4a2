// VHS tape: wobbling lines, shifted colour channels, noise
float mainImageNoise(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
vec4 mainImage(vec2 uv) {
    float wobble = sin(uv.y * 40.0 + iTime * 5.0) * 0.002 + (mainImageNoise(vec2(iTime, floor(uv.y * 60.0))) - 0.5) * 0.004;
    vec2 p = vec2(uv.x + wobble, uv.y);
    float r = texture(iChannel0, p + vec2(0.004, 0.0)).r;
    float g = texture(iChannel0, p).g;
    float b = texture(iChannel0, p - vec2(0.004, 0.0)).b;
    float noise = (mainImageNoise(uv * iResolution.xy + iTime) - 0.5) * 0.1;
    float scanline = 0.9 + 0.1 * sin(uv.y * iResolution.y * 3.1416);
    return vec4(clamp(vec3(r, g, b) * scanline + noise, 0.0, 1.0), 1.0);
}
