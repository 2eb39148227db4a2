//#param(type=color, name=duotoneGialloDark, default=0xFF3D2A00)
//#param(type=color, name=duotoneGialloLight, default=0xFFFFE45C)
uniform vec4 duotoneGialloDark;
uniform vec4 duotoneGialloLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(duotoneGialloDark.rgb, duotoneGialloLight.rgb, luma), color.a);
}
