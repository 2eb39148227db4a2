//#param(type=float, name=grainStrength, default=0.5, min=0.0, max=1.0)
uniform float grainStrength;
float mainImageNoise(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float noise = mainImageNoise(texCoord * resolution + fract(time) * 100.0) - 0.5;
    return vec4(clamp(color.rgb + noise * 0.3 * grainStrength, 0.0, 1.0), color.a);
}
