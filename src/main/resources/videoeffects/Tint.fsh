//#param(type=color, name=tintColor, default=0xFF4D7FFF)
uniform vec4 tintColor;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(color.rgb, tintColor.rgb * luma, 0.5), color.a);
}
