/*
 * Handle to a shareable texture that can be bound to a GL texture id and is freed by reference
 * counting.
 */
package app.video;

public interface TextureReference {

    public void attach(int textureId);

    public void release();

    public void retain();
}
