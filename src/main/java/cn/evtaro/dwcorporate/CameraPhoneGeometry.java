/*
 * Phone camera layout: maps window coordinates to the 240×420 phone canvas and places the
 * viewfinder (x 24..216).
 */
package cn.evtaro.dwcorporate;

final class CameraPhoneGeometry {
    private CameraPhoneGeometry() {}

    /** Inverse of the render transform: (screen - origin) / scale. */
    static double logical(double screen, float origin, float scale) { return (screen - origin) / scale; }

    /** Portrait 3:4 fills y 70..326; landscape 4:3 is 144 high, centred in the same backdrop. */
    static int viewY(boolean landscape) { return landscape ? 126 : 70; }
    static int viewHeight(boolean landscape) { return landscape ? 144 : 256; }

    static boolean view(double x, double y, boolean landscape) {
        return x >= 24 && x < 216 && y >= viewY(landscape) && y < viewY(landscape) + viewHeight(landscape);
    }
}
