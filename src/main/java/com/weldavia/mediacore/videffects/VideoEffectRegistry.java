/*
 * Maps effect names to shared definition instances. A fixed table of factories pairs each name
 * with either the ShaderToy-style or the plain shader definition. On a cache miss, get scans the
 * table, creates the definition with the first factory whose name matches and caches it, so later
 * callers share one instance and its loaded source.
 */
package com.weldavia.mediacore.videffects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VideoEffectRegistry {
    /**
     * Arrays.asList gives a fixed-size list, so entries can be replaced but not added or removed.
     * Each name is also the resource file name, so adding an effect needs a matching .fsh under
     * /videoeffects and the class whose renaming suits that shader.
     */
    public static final List factories = Arrays.asList(
              ShaderDefSheraz.shaderFactory("AutoFix")
            , ShaderDefSheraz.shaderFactory("BlackAndWhite")
            , ShaderDefSheraz.shaderFactory("Brightness")
            , ShaderDefShaderToy.shaderFactory("CartoonVideo")
            , ShaderDefSheraz.shaderFactory("Contrast")
            , ShaderDefSheraz.shaderFactory("CrossProcess")
            , ShaderDefSheraz.shaderFactory("Documentary")
            , ShaderDefSheraz.shaderFactory("Duotone")
            , ShaderDefSheraz.shaderFactory("DuotoneBlu")
            , ShaderDefSheraz.shaderFactory("DuotoneCiano")
            , ShaderDefSheraz.shaderFactory("DuotoneGiallo")
            , ShaderDefSheraz.shaderFactory("DuotoneFluo")
            , ShaderDefSheraz.shaderFactory("DuotoneMagenta")
            , ShaderDefSheraz.shaderFactory("FillLight")
            , ShaderDefSheraz.shaderFactory("Gamma")
            , ShaderDefSheraz.shaderFactory("Grain")
            , ShaderDefSheraz.shaderFactory("GreyScale")
            , ShaderDefSheraz.shaderFactory("Hue")
            , ShaderDefSheraz.shaderFactory("InvertColors")
            , ShaderDefSheraz.shaderFactory("Lamoish")
            , ShaderDefShaderToy.shaderFactory("LensFlare")
            , ShaderDefShaderToy.shaderFactory("NgMir")
            , ShaderDefShaderToy.shaderFactory("NotebookDrawing")
            , ShaderDefSheraz.shaderFactory("NullEffect")
            , ShaderDefSheraz.shaderFactory("Pixelate")
            , ShaderDefShaderToy.shaderFactory("Plasma")
            , ShaderDefSheraz.shaderFactory("Posterize")
            , ShaderDefSheraz.shaderFactory("Saturation")
            , ShaderDefSheraz.shaderFactory("Sepia")
            , ShaderDefSheraz.shaderFactory("Sharpness")
            , ShaderDefShaderToy.shaderFactory("Sketch")
            , ShaderDefShaderToy.shaderFactory("Snow")
            , ShaderDefSheraz.shaderFactory("Temperature")
            , ShaderDefSheraz.shaderFactory("Tint")
            , ShaderDefShaderToy.shaderFactory("Vhs")
            , ShaderDefSheraz.shaderFactory("Vignette")
            , ShaderDefShaderToy.shaderFactory("WaterColor")
            , ShaderDefSheraz.shaderFactory("MatteGrey")
    );

    /**
     * Raw map keyed by effect name; get reads and writes it under the class lock, but access from
     * elsewhere bypasses that lock.
     */
    public static Map cache = new HashMap<String,VideoEffectDefinition>();

    /**
     * name must be non-null, because a miss reaches name.equals. Unknown names return null and are
     * not cached, so each such lookup repeats the full scan. Example: the first get("Sepia")
     * creates a ShaderDefSheraz and stores it, and the second returns that same object.
     */
    public static synchronized VideoEffectDefinition get(String name) {
        VideoEffectDefinition result = (VideoEffectDefinition) cache.get(name);
        if (result != null)
            return result;
        // The scan runs in table order, so if two factories shared a name, the earlier one would
        // win.
        for (Iterator it = getFactories().iterator(); it.hasNext();) {
            VideoEffectDefinition.Factory factory = (VideoEffectDefinition.Factory) it.next();
            if (name.equals(factory.getName())) {
                result = factory.create();
                cache.put(name, result);
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List getFactories() {
        return factories;
    }
}
