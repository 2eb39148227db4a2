/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.weldavia.base.camera;

public abstract class CameraStateBase {
}
