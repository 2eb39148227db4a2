//#param(type=float, name=temperature, default=1.0, min=0.0, max=2.0)
uniform float temperature;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    // below 1 cooler (blue), above 1 warmer (orange)
    float shift = (temperature - 1.0) * 0.15;
    return vec4(clamp(color.rgb + vec3(shift, shift * 0.3, -shift), 0.0, 1.0), color.a);
}
