//#param(type=color, name=duotoneCianoDark, default=0xFF003B46)
//#param(type=color, name=duotoneCianoLight, default=0xFF7FFFF4)
uniform vec4 duotoneCianoDark;
uniform vec4 duotoneCianoLight;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(mix(duotoneCianoDark.rgb, duotoneCianoLight.rgb, luma), color.a);
}
