/*
 * Extracts tweakable parameters from shader source by scanning for whole-line comments of the form
 * //#param(key=value, ...). Each matching line becomes a key map, and its type key chooses which
 * parameter object to build and bind to the given clip. Malformed declarations and unknown types
 * are logged and skipped, so the returned list holds only declarations that parsed fully, in
 * source order.
 */
package com.weldavia.mediacore.videffects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import geometry.Dimension;

import app.log.Log2;

import keyframes.VideoEffectClip;

public class ShaderParamParser {
    public final static String TAG = ShaderParamParser.class.getSimpleName();

    /**
     * Turns an absent key into a ParseException so that the per-line catch in parseParams logs the
     * failure and drops the whole declaration.
     */
    private static String getRequired(Map<String, String> dict, String key) throws ParseException {
        if (!dict.containsKey(key)) {
            throw new ParseException("Missing parameter " + key, 0);
        }
        return dict.get(key);
    }

    /**
     * Hex goes through Long so that colors with the top bit set still parse: "0xFF00FF00" is
     * 4278255360 as a long and narrows to the int -16711936. Without the prefix, the text is read
     * as a signed decimal int.
     */
    private static int parseColor(final String value) {
        if (value.startsWith("0x")) {
            return (int) Long.parseLong(value.substring(2), 16);
        } else {
            return Integer.parseInt(value);
        }
    }

    public static List parseParams(VideoEffectClip clip, final String source) throws IOException {
        final List params = new ArrayList<>();

        // matches() below requires the entire line to be this comment, so indentation or trailing
        // text prevents a match, and a ')' cannot appear inside the parentheses.
        final Pattern pattern = Pattern.compile("//#param\\(([^\\)]*)\\)");

        try (StringReader in = new StringReader(source)) {
            BufferedReader reader = new BufferedReader(in);
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    String definition = matcher.group(1);
                    // Example: "type=float, name=amount, default=0.5, min=0, max=1" yields the
                    // trimmed map {type=float, name=amount, default=0.5, min=0, max=1}.
                    String[] keyValues = definition.split(",");
                    Map<String, String> dict = new HashMap<>();
                    for (String kv: keyValues) {
                        String[] kvPair = kv.split("=");
                        // Pieces without exactly one '=', such as "flag" or "a=b=c", are silently
                        // dropped, and a repeated key keeps its last value.
                        if (kvPair.length == 2) {
                            dict.put(kvPair[0].trim(), kvPair[1].trim());
                        }
                    }
                    // A missing key, a bad number or any other exception skips only this line;
                    // scanning continues with the next one.
                    try {
                        // Type names are compared case-sensitively, so "Float" falls into the
                        // unknown-type branch. Float entries also require min and max.
                        if ("float".equals(getRequired(dict, "type"))) {
                            final String name = getRequired(dict, "name");
                            final float defaultValue = Float.parseFloat(getRequired(dict, "default"));
                            final float minValue = Float.parseFloat(getRequired(dict, "min"));
                            final float maxValue = Float.parseFloat(getRequired(dict, "max"));
                            params.add(new FloatParamImpl(clip, name, defaultValue, minValue, maxValue));
                        } else if ("color".equals(getRequired(dict, "type"))) {
                            final String name = getRequired(dict, "name");
                            // Accepts either 0x-prefixed hex or decimal, as parseColor shows.
                            final int defaultValue = parseColor(getRequired(dict, "default"));
                            params.add(new ColorParamImpl(clip, name, defaultValue));
                        } else if ("vec2".equals(getRequired(dict, "type"))) {
                            final String name = getRequired(dict, "name");
                            final Dimension defaultValue = parseVec2(getRequired(dict, "default"));
                            params.add(new PointParamImpl(clip, name, defaultValue));
                        } else {
                            // Unknown type
                            Log2.debug(TAG, "Shader " + clip.getName() + " Unknown type in line " + line);
                        }

                    } catch (Exception e) {
                        Log2.errorWithThrowable(TAG, "Shader " + clip.getName() + " Failed parsing parameter in line " + line, e);
                    }
                }
            }
        }
        return params;
    }

    /**
     * Expects exactly two numbers separated by a single space, so "0.5 0.25" gives (0.5, 0.25).
     * Any other shape, including two spaces between the numbers, silently yields (0, 0); only
     * unparsable numbers are logged.
     */
    private static Dimension parseVec2(String value) {
        String[] values = value.split(" ");
        try {
            if (values.length == 2) {
                float x = Float.parseFloat(values[0]);
                float y = Float.parseFloat(values[1]);
                return new Dimension(x, y);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "Failed parsing vec2 parameter value " + value);
        }
        return new Dimension(0, 0);
    }
}
