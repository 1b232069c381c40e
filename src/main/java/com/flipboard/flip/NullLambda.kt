package com.flipboard.flip

/**
 * Lambda that returns null for any argument.
 */
public object NullLambda : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so the result is always null.
     */
    override operator fun invoke(p1: Any?): Nothing? = null
}
