package fi.brinotra.bbark.main;

/**
 * Menu entry that carries a map function. A long press on the entry drops the function onto the
 * map as a draggable button.
 */
class DroppableMenuItem {
    private final MapViewFunction function;

    DroppableMenuItem(MapViewFunction function) {
        this.function = function;
    }

    MapViewFunction getFunction() {
        return function;
    }
}
