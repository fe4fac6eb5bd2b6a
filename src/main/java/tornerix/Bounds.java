package tornerix;

/**
 * Position and size of a drawn element, kept by its name.
 */
class Bounds {

    int x, y, w, h;

    Bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
