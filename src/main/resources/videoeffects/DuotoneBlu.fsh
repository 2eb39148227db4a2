//#param(type=color, name=duotoneBluDark, default=0xFF0A1A4A)
//#param(type=color, name=duotoneBluLight, default=0xFF7FB2FF)
uniform vec4 duotoneBluDark;
uniform vec4 duotoneBluLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(duotoneBluDark.rgb, duotoneBluLight.rgb, luma), color.a);
}
