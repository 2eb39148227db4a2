vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    return vec4(1.0 - color.rgb, color.a);
}
