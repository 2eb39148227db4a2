//#param(type=color, name=duotoneDark, default=0xFF2B0A3D)
//#param(type=color, name=duotoneLight, default=0xFFF2C14E)
uniform vec4 duotoneDark;
uniform vec4 duotoneLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(duotoneDark.rgb, duotoneLight.rgb, luma), color.a);
}
