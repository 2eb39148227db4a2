//#param(type=float, name=saturation, default=0.0, min=-1.0, max=1.0)
uniform float saturation;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(clamp(mix(vec3(luma), color.rgb, 1.0 + saturation), 0.0, 1.0), color.a);
}
