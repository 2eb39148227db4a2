//#param(type=float, name=pixelSize, default=0.01, min=0.001, max=0.05)
uniform float pixelSize;
vec4 mainImage(vec2 texCoord) {
    vec2 cell = vec2(pixelSize, pixelSize * ratio);
    vec2 center = (floor(texCoord / cell) + 0.5) * cell;
    return sampleTexture(center);
}
