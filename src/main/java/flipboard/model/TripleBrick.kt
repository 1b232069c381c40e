package flipboard.model

/** Three third-width bricks shown in one row. */
class TripleBrick : Brick() {
    var brick: Brick? = null
    var secondColumn: Brick? = null
    var thirdColumn: Brick? = null
}
