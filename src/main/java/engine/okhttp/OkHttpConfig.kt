package engine.okhttp

import np.j_2
import ww.e0_2
import ww.n0_2

/**
 * Properties are mutable so the factory's block can set them before the engine is built.
 */
public class OkHttpConfig : j_2() {

    /**
     * The [e0_2] to use, or `null`.
     */
    public var client: e0_2? = null

    /**
     * The default value is `10`.
     */
    public var timeout: Int = 10

    /**
     * The block for configuring [e0_2.a_2].
     */
    public var block: e0_2.a_2.() -> Unit = {
        i(false)
        j(false)
        X(true)
    }

    /**
     * The [n0_2.a_2] to use, or `null`.
     */
    public var requestBuilder: n0_2.a_2? = null
}
