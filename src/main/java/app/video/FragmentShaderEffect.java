/*
 * Appends to the inherited FRAGMENT_SHADER a main that outputs the main video sample, and uses the
 * whole source text as the id.
 */
package app.video;

import app.effects.ShaderProgram;

public class FragmentShaderEffect extends ShaderProgram {
  static private final String TAG = ShaderProgram.class.getSimpleName();
  private final String fragmentSource = FRAGMENT_SHADER +
          "void main() {\n" +
          "  gl_FragColor = sampleMainVideo(vTextureCoord);\n" +
          "}\n";

  @Override
  public String getId() {
    return fragmentSource;
  }
}
