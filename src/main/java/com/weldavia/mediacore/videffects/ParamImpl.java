/*
 * Minimal named parameter whose getName returns the protected field, which stays null until a
 * subclass or package code assigns it.
 */
package com.weldavia.mediacore.videffects;

import timeline.TimelineClip;

class ParamImpl implements TimelineClip.NamedParam {
    protected String paramName;

    @Override
    public String getName() {
        return paramName;
    }
}
