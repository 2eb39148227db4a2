//#param(type=color, name=duotoneMagentaDark, default=0xFF2E0021)
//#param(type=color, name=duotoneMagentaLight, default=0xFFFF4FD8)
uniform vec4 duotoneMagentaDark;
uniform vec4 duotoneMagentaLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(duotoneMagentaDark.rgb, duotoneMagentaLight.rgb, luma), color.a);
}
