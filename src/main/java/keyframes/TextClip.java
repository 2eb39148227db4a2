/*
 * A styled text overlay: the string plus its size, alignment, typefaces and line limit, with
 * tracks for fill and stroke color, x and y offset, shadow offset and shadow radius. Each track's
 * owner field points at this clip. Each setter stores its value and calls notifyChanged, while the
 * getters return the track objects themselves rather than copies. clone builds a separate copy
 * whose tracks are cloned and re-owned.
 */
package keyframes;

import android.graphics.Typeface;

import api.ColorParam;
import model.TextElement;
import model.Track;
import geometry.Unit;
import api.UnitFloatParam;
import geometry.VerticalAlignment;
import geometry.Vector2;

import graphics.Colors;

public class TextClip extends TimedElement implements TextElement {
  /**
   * setText maps null to an empty string, but the constructor stores its argument as given.
   */
  private String text = "";
  private IntTrack fillColor;
  private IntTrack strokeColor;
  private float width;
  private float height;
  private VerticalAlignment verticalAlign;
  private Typeface typeface;
  private int maxLines;
  /**
   * Created at declaration so both constructors start with them; the copy constructor then
   * replaces them with clones.
   */
  private UnitSizeTrack offsetX = new UnitSizeTrack(Unit.DIPX, new Vector2(0f, 0f));
  private UnitSizeTrack offsetY = new UnitSizeTrack(Unit.DIPX, new Vector2(0f, 0f));
  private UnitSizeTrack shadowOffset;
  private UnitFloatTrack shadowRadius;
  private geometry.Alignment horizontalAlign;
  private geometry.Alignment alignment;
  private Typeface fallbackTypeface;

  public TextClip(CompositionImpl compo, String text) {
    super(compo);
    width = 64;
    height = 64;
    verticalAlign = VerticalAlignment.BOTTOM;
    // Both alignment fields start at CENTER but are separate values with their own setters.
    alignment = horizontalAlign = geometry.Alignment.CENTER;
    fillColor = new IntTrack(-1);
    strokeColor = new IntTrack(Colors.argb(128, 128, 128, 128));
    fallbackTypeface = typeface = Typeface.DEFAULT;
    maxLines = 0;
    shadowOffset = new UnitSizeTrack(Unit.DIPX, new Vector2(0f, 0f));
    shadowRadius = new UnitFloatTrack(Unit.DIPX, 0f);

    this.text = text;

    // Owner links are set only after every track exists, so each one points back to this clip.
    fillColor.owner = this;
    strokeColor.owner = this;
    offsetX.owner = this;
    offsetY.owner = this;
    shadowOffset.owner = this;
    shadowRadius.owner = this;
  }

  public TextClip(TextClip text) {
    // super(text) yields a copy with no parent container, so remove on the clone returns false.
    super(text);
    // Defaults are set first and then overwritten from the source, so every field ends up copied
    // from it.
    width = 64;
    height = 64;
    verticalAlign = VerticalAlignment.BOTTOM;
    alignment = horizontalAlign = geometry.Alignment.CENTER;
    fillColor = new IntTrack(-1);
    strokeColor = new IntTrack(Colors.argb(128, 128, 128, 128));
    fallbackTypeface = typeface = Typeface.DEFAULT;
    maxLines = 0;
    shadowOffset = new UnitSizeTrack(Unit.DIPX, new Vector2(0f, 0f));
    shadowRadius = new UnitFloatTrack(Unit.DIPX, 0f);

    this.text = text.text;
    this.typeface = text.typeface;
    this.fallbackTypeface = text.fallbackTypeface;
    this.width = text.width;
    this.height = text.height;

    // Each track is replaced by its clone, so editing the copy's colors or offsets leaves the
    // original's tracks alone.
    this.strokeColor = text.strokeColor.clone();
    this.fillColor = text.fillColor.clone();
    this.offsetX = text.offsetX.clone();
    this.offsetY = text.offsetY.clone();
    this.shadowOffset = text.shadowOffset.clone();

    this.verticalAlign = text.verticalAlign;
    this.horizontalAlign = text.horizontalAlign;
    this.alignment = text.alignment;
    this.shadowRadius = text.shadowRadius.clone();
    this.maxLines = text.maxLines;

    // Without re-owning, a cloned track would keep the source clip as its owner.
    fillColor.owner = this;
    strokeColor.owner = this;
    offsetX.owner = this;
    offsetY.owner = this;
    shadowOffset.owner = this;
    shadowRadius.owner = this;
  }

  @Override
  public TextClip clone() {
    return new TextClip(this);
  }

  public geometry.Alignment getAlignment() {
    return alignment;
  }

  @Override
  public ColorParam getFillColor() {
    return fillColor;
  }

  public int getMaxLines() {
    return maxLines;
  }

  @Override
  public Track getOffsetX() {
    return offsetX;
  }

  @Override
  public Track getOffsetY() {
    return offsetY;
  }

  public geometry.Alignment getHorizontalAlign() {
    return horizontalAlign;
  }

  @Override
  public UnitFloatParam getShadow() {
    // Returns the shadow radius track; the shadow's offset comes from getShadowOffset.
    return shadowRadius;
  }

  public Typeface getFallbackTypeface() {
    return fallbackTypeface;
  }

  public float getHeight() {
    return height;
  }

  @Override
  public Track getShadowOffset() {
    return shadowOffset;
  }

  public String getText() {
    return text;
  }

  @Override
  public ColorParam getStrokeColor() {
    return strokeColor;
  }

  public Typeface getTypeface() {
    return typeface;
  }

  public float getWidth() {
    return width;
  }

  @Override
  public void setAlignment(geometry.Alignment alignment) {
    this.alignment = alignment;
    notifyChanged();
  }

  @Override
  public void setMaxLines(int maxLines) {
    this.maxLines = maxLines;
    notifyChanged();
  }

  @Override
  public void setFallbackTypeface(Typeface fallback) {
    this.fallbackTypeface = fallback;
    notifyChanged();
  }

  @Override
  public void setHeight(float height) {
    this.height = height;
    notifyChanged();
  }

  @Override
  public void setHorizontalAlign(geometry.Alignment align) {
    this.horizontalAlign = align;
    notifyChanged();
  }

  @Override
  public void setTypeface(Typeface typeface) {
    this.typeface = typeface;
    notifyChanged();
  }

  @Override
  public void setText(String text) {
    // After any setText call, getText does not return null.
    this.text = text != null ? text : "";
    notifyChanged();
  }

  @Override
  public void setWidth(float width) {
    this.width = width;
    notifyChanged();
  }
}
