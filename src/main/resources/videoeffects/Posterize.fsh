vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    float levels = 5.0;
    return vec4(floor(color.rgb * levels + 0.5) / levels, color.a);
}
