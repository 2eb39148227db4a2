vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    // grey with raised blacks and lowered whites
    return vec4(vec3(0.12 + luma * 0.76), color.a);
}
