vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    vec3 c = color.rgb;
    // S curves on red and green, blue lifted and flattened
    c.r = smoothstep(0.05, 0.95, c.r);
    c.g = smoothstep(0.0, 1.0, c.g);
    c.b = c.b * 0.6 + 0.2;
    return vec4(c, color.a);
}
