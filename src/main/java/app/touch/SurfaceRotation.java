package app.touch;

/**
 * Display rotation as ActionRecorder.rotationDegrees reads it by ordinal: 2 is 180, 3 is 90, 4 is
 * 270, the rest 0. Do not reorder.
 */
public enum SurfaceRotation {
    ROTATION_UNKNOWN,
    ROTATION_0,
    ROTATION_180,
    ROTATION_90,
    ROTATION_270
}
