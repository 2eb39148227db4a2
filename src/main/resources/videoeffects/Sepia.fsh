vec4 mainImage(vec2 texCoord) {
    vec4 color = sampleTexture(texCoord);
    vec3 c = color.rgb;
    vec3 sepia = vec3(dot(c, vec3(0.393, 0.769, 0.189)),
                      dot(c, vec3(0.349, 0.686, 0.168)),
                      dot(c, vec3(0.272, 0.534, 0.131)));
    return vec4(clamp(sepia, 0.0, 1.0), color.a);
}
