vec4 mainImage(vec2 texCoord) {
    return sampleTexture(texCoord);
}
