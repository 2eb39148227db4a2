package com.weldavia.mediacore.videffects;

import java.util.List;

/** Shows the frames through shaders, each active during its time range. */
public interface ShaderHost {
    void setShaders(List shaders);
}
