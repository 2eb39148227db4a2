//#param(type=color, name=duotoneFluoDark, default=0xFF1A0033)
//#param(type=color, name=duotoneFluoLight, default=0xFF39FF14)
uniform vec4 duotoneFluoDark;
uniform vec4 duotoneFluoLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(duotoneFluoDark.rgb, duotoneFluoLight.rgb, luma), color.a);
}
