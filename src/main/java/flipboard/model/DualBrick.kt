package flipboard.model

/** Two half-width bricks shown in one row. */
class DualBrick : Brick() {
    var brick: Brick? = null
    var childBrick: Brick? = null
}
