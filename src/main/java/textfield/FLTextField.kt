package textfield

import a0.b_2
import a0.i_2

import b1.h_2
import b1.k5_2
import b1.w_2

import com.flipboard.ui.core.R

import h0.g2_2
import h0.h2_2

import n2.g_2

import o1.k_2
import o1.m_2

import u0.a6_2
import u0.c5_2
import u0.r2_2

/**
 * Bits of defaults mark omitted arguments: 4 modifier, 8 prefix, 16 suffix, 32 singleLine, 64
 * maxLines, 128 isError, 256 errorMessage, 512 enabled, 1024 colors, 2048 keyboardOptions, 4096
 * keyboardActions. value and onValueChange are always required.
 */
fun TextField(value: String, onValueChange: Function1<String, Unit>, modifier: m_2, prefix: String?, suffix: String?, singleLine: Boolean, maxLines: Int, isError: Boolean, errorMessage: String?, enabled: Boolean, colors: c5_2, keyboardOptions: h2_2, keyboardActions: g2_2, composer: b1.m_2, changed: Int, changed1: Int, defaults: Int) {
    var modifier: m_2 = modifier
    var prefix = prefix
    var suffix = suffix
    var singleLine = singleLine
    var maxLines = maxLines
    var isError = isError
    var errorMessage = errorMessage
    var enabled = enabled
    var colors = colors
    var keyboardOptions = keyboardOptions
    var keyboardActions = keyboardActions
    var dirty = changed
    var dirty1 = changed1
    val startRestartGroup = composer.g(2059657034)
    // Record for each parameter whether it is unchanged, changed or defaulted
    if ((changed and 6) == 0) {
        // Slot 0 becomes 4 when value differs from the last call and 2 when it does not. Each
        // later parameter uses the next 3-bit slot, so onValueChange gets 32 or 16.
        dirty = (if (startRestartGroup.U(value)) 4 else 2) or changed
    }
    if ((changed and 48) == 0) {
        dirty = dirty or (if (startRestartGroup.H(onValueChange)) 32 else 16)
    }
    val modifierDefault = defaults and 4
    if (modifierDefault != 0) {
        // A defaulted parameter gets both bits, here 384 = 6 shl 6, so it counts as unchanged at
        // the skip check.
        dirty = dirty or 384
    } else if ((changed and 384) == 0) {
        dirty = dirty or (if (startRestartGroup.U(modifier)) 256 else 128)
    }
    val prefixDefault = defaults and 8
    if (prefixDefault != 0) {
        dirty = dirty or 3072
    } else if ((changed and 3072) == 0) {
        dirty = dirty or (if (startRestartGroup.U(prefix)) 2048 else 1024)
    }
    val suffixDefault = defaults and 16
    if (suffixDefault != 0) {
        dirty = dirty or 24576
    } else if ((changed and 24576) == 0) {
        dirty = dirty or (if (startRestartGroup.U(suffix)) 16384 else 8192)
    }
    if ((defaults and 32) != 0) {
        dirty = dirty or 196608
    } else if ((changed and 196608) == 0) {
        dirty = dirty or (if (startRestartGroup.a(singleLine)) 131072 else 65536)
    }
    if ((defaults and 64) != 0) {
        dirty = dirty or 1572864
    } else if ((changed and 1572864) == 0) {
        dirty = dirty or (if (startRestartGroup.c(maxLines)) 1048576 else 524288)
    }
    if ((defaults and 128) != 0) {
        dirty = dirty or 12582912
    } else if ((changed and 12582912) == 0) {
        dirty = dirty or (if (startRestartGroup.a(isError)) 8388608 else 4194304)
    }
    if ((defaults and 256) != 0) {
        dirty = dirty or 100663296
    } else if ((changed and 100663296) == 0) {
        dirty = dirty or (if (startRestartGroup.U(errorMessage)) 67108864 else 33554432)
    }
    if ((defaults and 512) != 0) {
        dirty = dirty or 805306368
    } else if ((changed and 805306368) == 0) {
        dirty = dirty or (if (startRestartGroup.a(enabled)) 536870912 else 268435456)
    }
    val colorsDefault = defaults and 1024
    if ((changed1 and 6) == 0) {
        // Unlike the other defaulted parameters, a defaulted colors is marked 2, and its slot is
        // cleared again once the default is resolved.
        dirty1 = changed1 or (if (colorsDefault != 0 || !startRestartGroup.U(colors)) 2 else 4)
    }
    if ((defaults and 2048) != 0) {
        dirty1 = dirty1 or 48
    } else if ((changed1 and 48) == 0) {
        dirty1 = dirty1 or (if (startRestartGroup.U(keyboardOptions)) 32 else 16)
    }
    if ((defaults and 4096) != 0) {
        dirty1 = dirty1 or 384
    } else if ((changed1 and 384) == 0) {
        dirty1 = dirty1 or (if (startRestartGroup.U(keyboardActions)) 256 else 128)
    }
    // 306783378 has the 2 bit set in all ten slots. The body is skipped only if every slot has
    // that bit and bit 0 is clear. 146 does the same for the three slots of dirty1.
    if (startRestartGroup.o((dirty and 306783379) != 306783378 || (dirty1 and 147) != 146, dirty and 1)) {
        startRestartGroup.I()
        // Bit 0 of changed is set by the restart lambda below. The restart passes values that are
        // already resolved, so defaults are not recomputed.
        if ((changed and 1) != 0 && !startRestartGroup.O()) {
            startRestartGroup.M()
            if (colorsDefault != 0) {
                dirty1 = dirty1 and 14.inv()
            }
        } else {
            if (modifierDefault != 0) {
                modifier = m_2.a_5
            }
            if (prefixDefault != 0) {
                prefix = null
            }
            if (suffixDefault != 0) {
                suffix = null
            }
            if ((defaults and 32) != 0) {
                singleLine = true
            }
            if ((defaults and 64) != 0) {
                maxLines = 1
            }
            if ((defaults and 128) != 0) {
                isError = false
            }
            if ((defaults and 256) != 0) {
                errorMessage = null
            }
            if ((defaults and 512) != 0) {
                enabled = true
            }
            if (colorsDefault != 0) {
                colors = FLTextFieldDefaults.getColorsTertiary(startRestartGroup, 6)
                // Clearing bits 1 to 3 leaves the colors slot at 0, so the computed default is not
                // reported as unchanged.
                dirty1 = dirty1 and 14.inv()
            }
            if ((defaults and 2048) != 0) {
                keyboardOptions = h2_2.g.a()
            }
            if ((defaults and 4096) != 0) {
                keyboardActions = g2_2.g.a()
            }
        }
        startRestartGroup.z()
        if (w_2.P()) {
            w_2.Y(2059657034, dirty, dirty1, "com.flipboard.ui.core.textfield.FLTextField (TextFields.kt:148)")
        }
        val measured = a0.e_2.a(b_2.a.h(), o1.e_2.a.k(), startRestartGroup, 0)
        val compositeKeyHash = h_2.b(startRestartGroup, 0).hashCode()
        val currentCompositeLocalMap = startRestartGroup.r()
        val materialized = k_2.e(startRestartGroup, modifier)
        val companion = g_2.w
        val factory = companion.a()
        if (startRestartGroup.i() == null) {
            h_2.d()
        }
        startRestartGroup.K()
        if (startRestartGroup.e()) {
            startRestartGroup.s(factory)
        } else {
            startRestartGroup.u()
        }
        val updater = k5_2.a(startRestartGroup)
        k5_2.b(updater, measured, companion.c())
        k5_2.b(updater, currentCompositeLocalMap, companion.e())
        val setCompositeKeyHash = companion.b()
        val inserting = updater.e()
        // The hash is written on first insertion, and afterwards only when the stored value
        // differs.
        if (inserting || updater.F() != compositeKeyHash) {
            updater.v(compositeKeyHash)
            updater.C(compositeKeyHash, setCompositeKeyHash)
        }
        k5_2.b(updater, materialized, companion.d())
        val columnScope = i_2.a
        val prefix2 = prefix
        // prefix is copied to a val so the lambda keeps the value resolved above. suffix2 is
        // copied for the same reason.
        val prefixContent = j1.h_2.d(-1104576838, true, { composer2: b1.m_2, changed2: Int -> PrefixText(prefix2, composer2, changed2) }, startRestartGroup, 54)
        val suffix2 = suffix
        val suffixContent = j1.h_2.d(1150926971, true, { composer2: b1.m_2, changed2: Int -> SuffixText(suffix2, composer2, changed2) }, startRestartGroup, 54)
        val dirty1Shifted = dirty1 shl 3
        val dirtyShifted = dirty shr 3
        // Flags move to the callee's slots. enabled goes from slot 9 to 3 (shr 18), isError from 7
        // to 10, singleLine and maxLines down one slot (shr 3), keyboard options and actions up
        // one (shl 3), and colors to 19 (shl 27). 14155776 sets slots 6 and 7, the two content
        // lambdas, to 6.
        androidx.compose.material.b_2.e(value, onValueChange, null, enabled, false, null, prefixContent, suffixContent, null, null, isError, null, keyboardOptions, keyboardActions, singleLine, maxLines, 0, null, null, colors, startRestartGroup, (dirty and 14) or 14155776 or (dirty and 112) or (dirty shr 18 and 7168), (dirty shr 21 and 14) or (dirty1Shifted and 896) or (dirty1Shifted and 7168) or (57344 and dirtyShifted) or (dirtyShifted and 458752) or (dirty1 shl 27 and 1879048192), 461620)
        if (isError && errorMessage != null) {
            // Each branch opens a group with its own key, and the single close after the if fits
            // both.
            startRestartGroup.V(-985208559)
            val errorModifier = androidx.compose.foundation.layout.t_2.q(m_2.a_5, j3.h_2.l(8f), 0.0f, 0.0f, 0.0f, 14, null)
            val errorTextStyle = r2_2.a.c(startRestartGroup, r2_2.b).d()
            // The errorMessage flags move from slot 8 to slot 0 (shr 24). 48 sets the modifier
            // slot to 6.
            a6_2.j(errorMessage, errorModifier, s2.a_2.a(R.color.brand_red, startRestartGroup, 0), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, errorTextStyle, startRestartGroup, (dirty shr 24 and 14) or 48, 0, 65528)
        } else {
            startRestartGroup.V(-992169330)
        }
        startRestartGroup.P()
        startRestartGroup.x()
        if (w_2.P()) {
            w_2.X()
        }
    } else {
        startRestartGroup.M()
    }
    val endRestartGroup = startRestartGroup.k()
    if (endRestartGroup != null) {
        // The resolved values are captured, not the caller's omitted ones. defaults is passed on
        // unchanged, but bit 0 keeps them from being applied again.
        val restartModifier = modifier
        val restartPrefix = prefix
        val restartSuffix = suffix
        val restartSingleLine = singleLine
        val restartMaxLines = maxLines
        val restartIsError = isError
        val restartErrorMessage = errorMessage
        val restartEnabled = enabled
        val restartColors = colors
        val restartKeyboardOptions = keyboardOptions
        val restartKeyboardActions = keyboardActions
        // Recompose with the original arguments
        endRestartGroup.a { composer3: b1.m_2, _: Int ->
            TextField(value, onValueChange, restartModifier, restartPrefix, restartSuffix, restartSingleLine, restartMaxLines, restartIsError, restartErrorMessage, restartEnabled, restartColors, restartKeyboardOptions, restartKeyboardActions, composer3, b1.f3_2.a(changed or 1), b1.f3_2.a(changed1), defaults)
        }
    }
}

private fun PrefixText(prefix: String?, composer: b1.m_2, changed: Int) {
    // The body runs when bit 0 is set or the 2 bit of slot 0 is clear. Otherwise it is skipped.
    if (!composer.o((changed and 3) != 2, changed and 1)) {
        composer.M()
    } else {
        if (w_2.P()) {
            w_2.Y(-1104576838, changed, -1, "com.flipboard.ui.core.textfield.FLTextField.<anonymous>.<anonymous> (TextFields.kt:158)")
        }
        if (prefix != null) {
            composer.V(1590879877)
            a6_2.j(prefix, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, r2_2.a.c(composer, r2_2.b).d(), composer, 0, 0, 65534)
        } else {
            composer.V(1584410952)
        }
        composer.P()
        if (w_2.P()) {
            w_2.X()
        }
    }
}

private fun SuffixText(suffix: String?, composer: b1.m_2, changed: Int) {
    if (!composer.o((changed and 3) != 2, changed and 1)) {
        composer.M()
    } else {
        if (w_2.P()) {
            w_2.Y(1150926971, changed, -1, "com.flipboard.ui.core.textfield.FLTextField.<anonymous>.<anonymous> (TextFields.kt:163)")
        }
        if (suffix == null) {
            composer.V(541502977)
            composer.P()
        } else {
            composer.V(541502978)
            a6_2.j(suffix, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, r2_2.a.c(composer, r2_2.b).d(), composer, 0, 0, 65534)
            composer.P()
        }
        if (w_2.P()) {
            w_2.X()
        }
    }
}
