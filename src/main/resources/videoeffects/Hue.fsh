//#param(type=float, name=hueDegrees, default=0.0, min=0.0, max=360.0)
uniform float hueDegrees;
vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    // rotation around the grey axis
    float angle = radians(hueDegrees);
    float c = cos(angle);
    float s = sin(angle);
    vec3 k = vec3(0.57735);
    vec3 rotated = color.rgb * c + cross(k, color.rgb) * s + k * dot(k, color.rgb) * (1.0 - c);
    return vec4(clamp(rotated, 0.0, 1.0), color.a);
}
