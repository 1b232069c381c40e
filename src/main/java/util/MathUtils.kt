package util

/** Small numeric helpers. */
object MathUtils {
    @JvmStatic
    fun max(a: Int, b: Int): Int = if (a >= b) a else b

    /** Where [value] lies between [min] (0) and [max] (1); 0 when the range is empty. */
    @JvmStatic
    fun normalize(value: Float, min: Float, max: Float): Float = if (max == min) 0f else (value - min) / (max - min)
}
