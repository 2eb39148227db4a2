vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    float bw = smoothstep(0.4, 0.6, luma);
    return vec4(vec3(bw), color.a);
}
